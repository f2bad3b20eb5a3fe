#!/usr/bin/env python3
"""Build step run by Maven at generate-sources.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes go
   to target/classes (main) or target/test-classes (test), their res/ to target/aar/<name>/res.
2. Rewrites the aapt2-only forms in those res/ copies that Debian's aapt (v1) rejects, and drops the
   resource folders for API levels above the framework that aapt links against.
3. Runs aapt: com.cryosim.caldalia.R into target/generated-sources/r and the resource apk that
   Robolectric loads (target/resources.ap_).
4. Writes a small R class for each library package whose nested classes extend the app's R.

Styleables that name a framework attribute newer than the framework aapt links against (core's
android:lStar) lose it for aapt; the attribute's id, read from android-all's android.R$attr, is put
back into R's styleable array afterwards, so Robolectric's newer framework still resolves it.
"""
import os, re, shutil, subprocess, sys, zipfile

base, framework, android_all = sys.argv[1], sys.argv[2], sys.argv[3]
target = os.path.join(base, 'target')
app_package = 'com.cryosim.caldalia'
framework_api = 29


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, 'aar', name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    os.makedirs(classes_dir, exist_ok=True)
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('.class'):
                        z.extract(entry, classes_dir)
    return out


def fix_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    return fix_macro_uses(text, macros)


def fix_macro_uses(text, macros):
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    return text


def too_new(folder):
    m = re.search(r'-v(\d+)$', folder)
    return m is not None and int(m.group(1)) > framework_api


framework_attrs = set(re.findall(r'android:attr/(\w+)', subprocess.run(
    ['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout))
newer_attrs = []  # (styleable, attribute) pairs taken out for aapt


def drop_newer_attrs(text):
    def styleable(m):
        body = m.group(2)
        for attr in re.findall(r'<attr name="android:(\w+)"\s*/>', body):
            if attr not in framework_attrs:
                newer_attrs.append((m.group(1), attr))
                body = re.sub(r'<attr name="android:' + attr + r'"\s*/>', '', body)
        return m.group(0)[:m.start(2) - m.start(0)] + body + '</declare-styleable>'
    return re.sub(r'<declare-styleable name="(\w+)">(.*?)</declare-styleable>', styleable, text, flags=re.S)


def fix_res(res):
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                text = open(os.path.join(root, f), encoding='utf-8').read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        if too_new(folder):
            shutil.rmtree(path)
            continue
        for f in os.listdir(path):
            if not f.endswith('.xml'):
                continue
            p = os.path.join(path, f)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            new = fix_macro_uses(new, macros)
            if folder.startswith('values'):
                new = drop_newer_attrs(new)
            if folder.startswith('layout'):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)


def aar_package(folder):
    manifest = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


libraries = []
for kind, classes in (('main', 'classes'), ('test', 'test-classes')):
    d = os.path.join(target, 'aars', kind)
    for aar in sorted(os.listdir(d)) if os.path.isdir(d) else []:
        out = unpack(os.path.join(d, aar), os.path.join(target, classes))
        if kind == 'main':
            libraries.append(out)

res_dirs = []
for lib in libraries:
    res = os.path.join(lib, 'res')
    if os.path.isdir(res) and os.listdir(res):
        fix_res(res)
        res_dirs.append(res)

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
       '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
       '-S', os.path.join(base, 'src', 'main', 'res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-I', framework, '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
if subprocess.run(cmd).returncode != 0:
    sys.exit('aapt failed')

r_java = os.path.join(gen, *app_package.split('.'), 'R.java')
text = open(r_java, encoding='utf-8').read()
# Library R classes below extend these nested classes, so they may not be final.
text = text.replace('public static final class', 'public static class')
open(r_java, 'w', encoding='utf-8').write(text)


def framework_attr_id(attr):
    out = subprocess.run(['javap', '-constants', '-classpath', android_all, 'android.R$attr'],
                         capture_output=True, text=True).stdout
    return int(re.search(r' ' + attr + r' = (-?\d+);', out).group(1))


for name, attr in newer_attrs:
    array = re.search(r'public static final int\[\] ' + name + r' = \{([^}]*)\};', text)
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', array.group(1))]
    indices = dict(re.findall(r'public static final int (' + name + r'_\w+) = (\d+);', text))
    by_name = {k: ids[int(v)] for k, v in indices.items()}
    by_name[f'{name}_android_{attr}'] = framework_attr_id(attr)
    ids = sorted(set(by_name.values()))
    text = text.replace(array.group(0), f'public static final int[] {name} = {{ '
                        + ', '.join(f'0x{i:08x}' for i in ids) + ' };')
    for k in indices:
        text = re.sub(r'public static final int ' + k + r' = \d+;',
                      f'public static final int {k} = {ids.index(by_name[k])};', text)
    text = text.replace(f'public static final int {name}_{next(iter(indices))[len(name) + 1:]} =',
                        f'public static final int {name}_android_{attr} = {ids.index(by_name[f"{name}_android_{attr}"])};\n'
                        f'        public static final int {name}_{next(iter(indices))[len(name) + 1:]} =', 1)
open(r_java, 'w', encoding='utf-8').write(text)
types = re.findall(r'public static class (\w+) \{', text)

for lib in libraries:
    r_txt = os.path.join(lib, 'R.txt')
    if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
        continue
    package = aar_package(lib)
    if package == app_package:
        continue
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    body = ''.join(f'    public static final class {t} extends {app_package}.R.{t} {{}}\n' for t in types)
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as out:
        out.write(f'package {package};\n\npublic final class R {{\n{body}}}\n')
