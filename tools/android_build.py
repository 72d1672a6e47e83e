#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to
target/aar-files, puts their classes on the class path, makes their resources readable for
Debian's aapt (aapt1), runs aapt for the app and every library package (R.java and the resource
apk) and writes the test config through which Robolectric finds the manifest and resources."""
import glob, os, re, shutil, subprocess, zipfile

TARGET = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar, classes_dir):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(TARGET, 'aar', name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF')])
    return out


def fix_resources(res):
    """Rewrites the parts of newer AAR resources that aapt1 can't read."""
    for folder in glob.glob(os.path.join(res, '*')):
        if any(int(v) >= 30 for v in re.findall(r'-v(\d+)', os.path.basename(folder))):
            shutil.rmtree(folder)
    macros = {}
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    for path in files:
        for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(path, encoding='utf-8').read(), re.S):
            macros[m.group(1)] = m.group(2).strip()
    for path in files:
        text = original = open(path, encoding='utf-8').read()
        text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                      r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        text = re.sub(r'<declare-styleable.*?</declare-styleable>',
                      lambda m: re.sub(r'<attr (?:format="[^"]*" )?(name="android:[^"]+")(?: format="[^"]*")?', r'<attr \1', m.group(0)),
                      text, flags=re.S)
        if not os.path.basename(os.path.dirname(path)).startswith('values'):
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            open(path, 'w', encoding='utf-8').write(text)


def main():
    libraries = []
    main_aars = {os.path.basename(a) for a in glob.glob(os.path.join(TARGET, 'aar-files', 'main', '*.aar'))}
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar-files', 'main', '*.aar'))):
        libraries.append(unpack(aar, os.path.join(TARGET, 'classes')))
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar-files', 'test', '*.aar'))):
        if os.path.basename(aar) not in main_aars:
            unpack(aar, os.path.join(TARGET, 'test-classes'))

    args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.abspath('src/main/AndroidManifest.xml'),
            '-I', FRAMEWORK, '-S', os.path.abspath('src/main/res')]
    packages = []
    for lib in libraries:
        manifest = open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(lib, 'res')):
            fix_resources(os.path.join(lib, 'res'))
            args += ['-S', os.path.join(lib, 'res')]
    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    apk = os.path.join(TARGET, 'resources.ap_')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    args += ['-A', os.path.abspath('src/main/assets'), '-J', r_dir, '--extra-packages', ':'.join(packages), '-F', apk]
    subprocess.run(args, check=True)

    # core reads R.styleable.X_android_lStar; it stands beside X_lStar, whose attr was dropped above
    for r_java in glob.glob(os.path.join(r_dir, '**', 'R.java'), recursive=True):
        text = open(r_java, encoding='utf-8').read()
        fixed = re.sub(r'(\s*public static final int (\w+)_lStar\s*=\s*(\d+);)',
                       r'\1\n        public static final int \2_android_lStar=\3;', text)
        if fixed != text:
            open(r_java, 'w', encoding='utf-8').write(fixed)

    config = os.path.join(TARGET, 'classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.normezo\n'
                % (os.path.abspath('src/main/AndroidManifest.xml'), apk))


if __name__ == '__main__':
    main()
