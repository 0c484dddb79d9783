#!/usr/bin/env python3
"""Android resources for the Maven build (exec-maven-plugin runs it from the repo root in generate-resources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their jars go
   into target/classes (test-only AARs into target/test-classes), their res is filtered for aapt v1.
2. Writes target/res-gen/values/{public,ids}.xml: public.xml pins the ids of the committed R.java.
3. Runs aapt v1 into target/resources.ap_ and fails if any app id differs from R.java.
4. Compiles the library R classes aapt wrote, and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

PKG = 'pro.zenrobex.connectvpn'
R_JAVA = 'src/main/java/pro/zenrobex/connectvpn/R.java'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
T = os.path.abspath('target')


def unpack(kind, classes, skip=()):
    out = []
    for aar in sorted(glob.glob(f'{T}/aar/{kind}/*.aar')):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        d = f'{T}/aar-x/{name}'
        shutil.rmtree(d, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(d)
        for jar in glob.glob(f'{d}/classes.jar') + glob.glob(f'{d}/libs/*.jar'):
            zipfile.ZipFile(jar).extractall(classes)
        out.append(name)
    return out


def fix_values(xml):
    xml = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', xml)
    xml = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', xml)
    xml = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), xml)
    return re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', xml)


def filter_res(src, dst):
    for folder in os.listdir(src):
        v = re.search(r'-v(\d+)$', folder)
        if v and int(v.group(1)) >= 30:  # needs attrs newer than the API 29 framework-res
            continue
        shutil.copytree(f'{src}/{folder}', f'{dst}/{folder}')
        if folder.startswith('values'):
            for f in glob.glob(f'{dst}/{folder}/*.xml'):
                with open(f, encoding='utf-8') as fh:
                    xml = fix_values(fh.read())
                with open(f, 'w', encoding='utf-8') as fh:
                    fh.write(xml)


def r_ids(path):
    """{(type, name): id} of an R.java, committed form or aapt's."""
    parts = re.split(r'\bclass\s+(\w+)', open(path, encoding='utf-8').read())
    return {(t, n): int(v, 0) for t, body in zip(parts[1::2], parts[2::2])
            for n, v in re.findall(r'(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*[,;]', body)}


def manifest_copy():
    """The manifest without attributes API 29 doesn't know, with package and uses-sdk filled in."""
    known = set(re.findall(r'spec resource \S+ android:attr/(\w+):', subprocess.run(
        ['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout))
    known.discard('foregroundServiceType')  # values such as specialUse are newer than API 29
    xml = open('src/main/AndroidManifest.xml', encoding='utf-8').read()
    xml = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else '', xml)
    if not re.search(r'<manifest\b[^>]*\spackage=', xml):
        xml = re.sub(r'<manifest\b', f'<manifest package="{PKG}"', xml, count=1)
    if '<uses-sdk' not in xml:
        xml = re.sub(r'(<manifest\b[^>]*>)', r'\1\n    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34"/>', xml, count=1)
    path = f'{T}/aapt/AndroidManifest.xml'
    with open(path, 'w', encoding='utf-8') as fh:
        fh.write(xml)
    return path


def main():
    for d in ('aar-x', 'lib-res', 'res-gen', 'aapt'):
        shutil.rmtree(f'{T}/{d}', ignore_errors=True)
    libs = unpack('main', f'{T}/classes')
    unpack('test', f'{T}/test-classes', skip=libs)

    res_dirs, packages = [], []
    for name in sorted(libs, key=lambda n: not n.startswith('material-')):  # material's res first
        d = f'{T}/aar-x/{name}'
        if os.path.isdir(f'{d}/res'):
            filter_res(f'{d}/res', f'{T}/lib-res/{name}')
            res_dirs.append(f'{T}/lib-res/{name}')
        if os.path.exists(f'{d}/R.txt') and os.path.getsize(f'{d}/R.txt') > 0:
            packages.append(re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1))

    # public.xml from the committed R.java; ids.xml declares every id that a layout or value names
    pinned = r_ids(R_JAVA)
    ids = set()
    for f in glob.glob('src/main/res/**/*.xml', recursive=True) + glob.glob(f'{T}/lib-res/**/*.xml', recursive=True):
        ids.update(re.findall(r'@\+?id/([\w.]+)', open(f, encoding='utf-8').read()))
    os.makedirs(f'{T}/res-gen/values')
    os.makedirs(f'{T}/aapt/gen')
    with open(f'{T}/res-gen/values/public.xml', 'w') as fh:
        fh.write('<resources>\n' + ''.join(
            f'  <public type="{t}" name="{n.replace("_", ".") if t == "style" else n}" id="0x{v:08x}"/>\n'
            for (t, n), v in sorted(pinned.items(), key=lambda kv: kv[1])) + '</resources>\n')
    with open(f'{T}/res-gen/values/ids.xml', 'w') as fh:
        fh.write('<resources>\n' + ''.join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')

    manifest = manifest_copy()
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-I', FRAMEWORK,
           '-S', 'src/main/res', '-S', f'{T}/res-gen']
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages) - {PKG})), '-m', '-J', f'{T}/aapt/gen',
            '-F', f'{T}/resources.ap_']
    if subprocess.run(cmd).returncode:
        sys.exit('aapt failed')

    app_r = f'{T}/aapt/gen/{PKG.replace(".", "/")}/R.java'
    got = r_ids(app_r)
    wrong = [f'R.{t}.{n}: R.java 0x{v:08x}, aapt {"0x%08x" % got[t, n] if (t, n) in got else "none"}'
             for (t, n), v in sorted(pinned.items()) if got.get((t, n)) != v]
    if wrong:
        sys.exit('resource ids differ from ' + R_JAVA + ':\n  ' + '\n  '.join(wrong))
    os.remove(app_r)  # the committed R.java is compiled instead

    lib_r = glob.glob(f'{T}/aapt/gen/**/R.java', recursive=True)
    if lib_r and subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', f'{T}/classes'] + lib_r).returncode:
        sys.exit('javac of library R classes failed')

    os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
    with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as fh:
        fh.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={T}/resources.ap_\n'
                 f'android_custom_package={PKG}\n')


if __name__ == '__main__':
    main()
