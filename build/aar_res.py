#!/usr/bin/env python3
"""Copies an AAR's res/ (argument 1) to res1/ (argument 2) in the form Debian's aapt (aapt1) reads:
<id name=".."/> becomes <item type="id" ..>, <macro> values are put in place of their @macro/ uses,
an attr named twice in one declare-styleable is kept once, one the framework lacks is dropped, a framework attr takes no format,
a dimen in percent is typed as a fraction,
folders for APIs past the framework (29) are left out, and a layout's @id/ is written @+id/."""
import os, re, shutil, subprocess, sys

src, dst = sys.argv[1], sys.argv[2]
shutil.copytree(src, dst)
for d in os.listdir(dst):  # the framework aapt links against is API 29
    if re.search(r'-v(3\d|[4-9]\d)\b', d):
        shutil.rmtree(os.path.join(dst, d))
files = [os.path.join(d, f) for d, _, fs in os.walk(dst) for f in fs if f.endswith('.xml')]
dump = subprocess.run(['aapt', 'dump', 'resources', '/usr/share/android-framework-res/framework-res.apk'],
                      capture_output=True, text=True).stdout
framework_attrs = set(re.findall(r'android:attr/(\w+)', dump))
macros = {}
for path in files:
    if '/values' in path:
        text = open(path, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
for path in files:
    text = open(path, encoding='utf-8').read()
    if '/values' in path:
        text = re.sub(r'<id name="([^"]*)"[^>]*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)

        def dedupe(m):
            seen = set()

            def keep(a):
                name = a.group(1)
                if name in seen or name.startswith('android:') and name[8:] not in framework_attrs:
                    return ''
                seen.add(name)
                return a.group(0)
            return re.sub(r'<attr name="([^"]+)"\s*/>', keep, m.group(0))
        text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, text, flags=re.S)
    if '/layout' in path:
        text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], text)
    open(path, 'w', encoding='utf-8').write(text)
