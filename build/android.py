#!/usr/bin/env python3
"""Build step run by Maven at generate-sources: puts the AARs' classes on the class path and
generates R with Debian's aapt from the app's and the AARs' resources (see BUILD-NOTES)."""
import glob, os, re, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(target)
framework = '/usr/share/android-framework-res/framework-res.apk'
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
gen = os.path.join(target, 'generated-sources/r')
unpacked = os.path.join(target, 'aar')


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
        fix_resources(os.path.join(out, 'res'))
    os.makedirs(classes_dir, exist_ok=True)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs/*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist()
                                            if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    return out


def fix_resources(res):
    # Debian's aapt knows the API 29 framework only: three mechanical fixes to library resources.
    for path in glob.glob(os.path.join(res, 'values*/*.xml')):
        text = open(path, encoding='utf-8').read()
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
        fixed = re.sub(r'<attr (?:format="[^"]*" )?(name="android:[^"]+")(?: format="[^"]*")?', r'<attr \1', fixed)
        if fixed != text:
            open(path, 'w', encoding='utf-8').write(fixed)


main_aars = sorted(glob.glob(os.path.join(target, 'aars/main/*.aar')))
main_names = {os.path.basename(a) for a in main_aars}
libraries = [unpack(a, os.path.join(target, 'classes')) for a in main_aars]
for aar in sorted(glob.glob(os.path.join(target, 'aars/test/*.aar'))):
    if os.path.basename(aar) not in main_names:
        unpack(aar, os.path.join(target, 'test-classes'))

packages, res_dirs = [], []
for lib in libraries:
    res = os.path.join(lib, 'res')
    r_txt = os.path.join(lib, 'R.txt')
    if os.path.isdir(res) and os.listdir(res):
        res_dirs += ['-S', res]
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        packages.append(re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml')).read()).group(1))

os.makedirs(gen, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
                '-S', os.path.join(base, 'src/main/res')] + res_dirs +
               ['-I', framework, '-J', gen, '--extra-packages', ':'.join(packages), '-F', apk],
               check=True)

config = os.path.join(target, 'test-classes/com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
            'android_custom_package=com.ellenex.app\n')
