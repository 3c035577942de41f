#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources), for Debian's aapt v1.

Unpacks the AAR dependencies listed by maven-dependency-plugin, merges their jars
(target/aar-main.jar, target/aar-test.jar), rewrites what aapt v1 rejects in their
res/, runs aapt to make R.java (app and library packages) and the resource package
Robolectric loads, writes Robolectric's test_config.properties, and copies
android-all's Intent.class with getStringExtra's @Nullable made strict for kotlinc.

usage: android_build.py PROJECT_DIR ANDROID_ALL_JAR
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def aars(target, name):
    with open(os.path.join(target, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack(aar, into):
    out = os.path.join(into, os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    return out


def merge_jars(dirs, dest):
    seen = set()
    with zipfile.ZipFile(dest, "w") as merged:
        for d in dirs:
            jars = [os.path.join(d, "classes.jar")]
            libs = os.path.join(d, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
            for jar in filter(os.path.isfile, jars):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith("/") or entry in seen:
                            continue
                        seen.add(entry)
                        merged.writestr(entry, z.read(entry))


def styleable_attr(match):
    return re.sub(r'\s+format="[^"]*"', "", match.group(0))


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    return re.sub(r'<declare-styleable.*?</declare-styleable>',
                  lambda m: re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>', styleable_attr, m.group(0)),
                  text, flags=re.S)


def copy_res(src, dest):
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(src, dest)
    for folder in os.listdir(dest):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(dest, folder)):
                path = os.path.join(dest, folder, name)
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fix_values(text))


def plus_ids(res_dirs):
    ids = set()
    for res in res_dirs:
        for root, _, files in os.walk(res):
            for name in files:
                if name.endswith(".xml"):
                    with open(os.path.join(root, name), encoding="utf-8") as f:
                        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', f.read()))
    return ids


def manifest_package(aar_dir):
    with open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def patch_intent(android_all, dest):
    with zipfile.ZipFile(android_all) as z:
        data = z.read("android/content/Intent.class")
    old = b"\x01\x00\x1dLandroid/annotation/Nullable;"
    new = b"\x01\x00\x1eLandroidx/annotation/Nullable;"
    assert old in data, "Intent.class: no android.annotation.Nullable"
    path = os.path.join(dest, "android", "content")
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "Intent.class"), "wb") as f:
        f.write(data.replace(old, new))


def main(project, android_all):
    target = os.path.join(project, "target")
    unpacked = os.path.join(target, "aar")
    main_dirs = [unpack(a, unpacked) for a in aars(target, "aars-main.txt")]
    test_dirs = [unpack(a, unpacked) for a in aars(target, "aars-test.txt")]
    test_dirs = [d for d in test_dirs if d not in main_dirs]
    merge_jars(main_dirs, os.path.join(target, "aar-main.jar"))
    merge_jars(test_dirs, os.path.join(target, "aar-test.jar"))

    app_res = os.path.join(project, "src", "main", "res")
    lib_res, packages = [], []
    for d in main_dirs:
        res = os.path.join(d, "res")
        if os.path.isdir(res) and os.listdir(res):
            dest = os.path.join(target, "aar-res", os.path.basename(d))
            copy_res(res, dest)
            lib_res.append(dest)
            packages.append(manifest_package(d))

    ids_dir = os.path.join(target, "aar-res", "_ids")
    os.makedirs(os.path.join(ids_dir, "values"), exist_ok=True)
    with open(os.path.join(ids_dir, "values", "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for name in sorted(plus_ids([app_res] + lib_res)):
            f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")

    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
    for res in lib_res + [ids_dir]:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "--extra-packages", ":".join(sorted(set(packages))), "-F", apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.sytatec.delipeerco\n")

    patch_intent(android_all, os.path.join(target, "patched"))


if __name__ == "__main__":
    main(*sys.argv[1:3])
