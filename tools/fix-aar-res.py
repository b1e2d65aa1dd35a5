"""Fits AndroidX res copies (made for aapt2 and newer SDKs) to aapt 1 and the API 29 framework-res.apk.

Usage: fix-aar-res.py FRAMEWORK_RES_APK RES_DIR...
"""
import pathlib, re, subprocess, sys

dump = subprocess.run(['aapt', 'dump', 'resources', sys.argv[1]], capture_output=True, text=True).stdout
known = set(re.findall(r'spec resource \S+ android:(\w+/[\w.]+):', dump))


def newer(kind, name):
    return f'{kind}/{name}' not in known


for res in sys.argv[2:]:
    for f in pathlib.Path(res).glob('*/*.xml'):
        text = f.read_text(encoding='utf-8')
        version = re.search(r'-v(\d+)$', f.parent.name)
        refs = re.findall(r'[@?]android:(?:(\w+)/)?([\w.]+)', text)
        if version and int(version[1]) >= 30 and any(newer(k or 'attr', n) for k, n in refs):
            f.unlink()  # the base variant of this file is used instead
            continue
        text = re.sub(r'<id name=', '<item type="id" name=', text)
        text = re.sub(r'<attr name="android:(\w+)"',
                      lambda m: f'<attr format="float" name="android_{m[1]}"' if newer('attr', m[1]) else m[0],
                      text)  # the one such attr here, core's lStar, is a float
        text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                      lambda m: '' if newer('attr', m[1]) else m[0], text)
        text = re.sub(r'\s+android:(\w+)="[^"]*"',
                      lambda m: '' if newer('attr', m[1]) else m[0], text)
        f.write_text(text, encoding='utf-8')
