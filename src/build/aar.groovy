// Run by gmavenplus (phase generate-sources; 'project' and 'log' are bound).
// 1. explodes classes.jar (+ libs/*.jar) of every AAR: compile/runtime AARs -> target/classes,
//    test-scope AARs (Robolectric's androidx.test:monitor ...) -> target/test-classes;
//    runtime-scope plain jars -> target/classes (Gradle POMs put 'implementation' deps there);
// 2. copies each compile/runtime AAR's res/ to target/aar-res/<groupId>/<artifactId>/res and remembers the
//    AAR's manifest package if its classes reference <package>/R;
// 3. ONE aapt v1 call: app res + all AAR res -> target/aapt/resources.ap_, and R.java for the library
//    packages only (the app keeps its hand-written R.java) -> target/generated-sources/aapt;
// 4. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
// Before that: copies src/main/java less the pom's <sources.left.out> to target/src-main (the compile
// source root), and puts stubs/ (the stand-in servers) on the test source path. After: the stand-ins' hosts file
// and certificate (target/stubs).
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

File base    = project.basedir
File target  = new File(project.build.directory)
File classes = new File(project.build.outputDirectory)
File testCls = new File(project.build.testOutputDirectory)
File resRoot = new File(target, 'aar-res')
File aaptOut = new File(target, 'aapt')
File gen     = new File(target, 'generated-sources/aapt')
[classes, testCls, resRoot, aaptOut, gen].each { it.mkdirs() }
def props = project.properties

// ---- sources: src/main/java less the files that do not compile yet ----
File srcIn  = new File(base, 'src/main/java')
File srcOut = new File(project.build.sourceDirectory)
def leftOut = (props['sources.left.out'] ?: '').split(/\s+/).findAll { it } as Set
srcOut.deleteDir()
int nSrc = 0
srcIn.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = srcIn.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char)
    if (rel in leftOut) return
    File t = new File(srcOut, rel)
    t.parentFile.mkdirs()
    t.bytes = f.bytes
    nSrc++
}
log.info("sources: ${nSrc} compiled, ${leftOut.size()} left out")
File stubs = new File(base, 'stubs')
if (stubs.isDirectory()) project.addTestCompileSourceRoot(stubs.path)

// unzip one jar stream into 'out'; returns true if any class mentions 'needle' (e.g. "androidx/core/R$")
def explode = { InputStream raw, File out, String needle ->
    boolean hit = false
    def zin = new ZipInputStream(raw)
    def e
    while ((e = zin.nextEntry) != null) {
        String n = e.name
        if (e.directory || n.endsWith('module-info.class') || n.startsWith('META-INF/versions/')
                || n ==~ /META-INF\/[^\/]+\.(SF|RSA|DSA|MF)/) continue
        byte[] b = zin.readAllBytes()
        if (needle && !hit && n.endsWith('.class') && new String(b, 'ISO-8859-1').contains(needle)) hit = true
        File f = new File(out, n)
        f.parentFile.mkdirs()
        f.bytes = b
    }
    hit
}

def resDirs = []          // library res/ folders, in Maven resolution order (nearer = higher priority)
def rPackages = [] as LinkedHashSet
int nAar = 0, nJar = 0
project.artifacts.each { a ->
    if (a.file == null) return
    if (a.type == 'aar') {
        nAar++
        boolean test = a.scope == 'test'
        new ZipFile(a.file).withCloseable { z ->
            def mf = z.getEntry('AndroidManifest.xml')
            def m = (mf ? z.getInputStream(mf).getText('UTF-8') : '') =~ /(?s)<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"/
            String pkg = m.find() ? m.group(1) : null   // (not 'm && m.find()': Groovy truth of a Matcher calls find())
            String needle = pkg ? pkg.replace('.', '/') + '/R$' : null
            boolean usesR = false
            z.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { en ->
                z.getInputStream(en).withCloseable { if (explode(it, test ? testCls : classes, needle)) usesR = true }
            }
            def res = z.entries().findAll { !it.directory && it.name.startsWith('res/') }
            if (!test && res) {
                File dir = new File(resRoot, "${a.groupId}/${a.artifactId}")
                res.each { en ->
                    File f = new File(dir, en.name)
                    f.parentFile.mkdirs()
                    byte[] b = z.getInputStream(en).withCloseable { it.readAllBytes() }
                    if (en.name ==~ /res\/values[^\/]*\/[^\/]+\.xml/) {   // aapt2-era syntax that aapt v1 rejects
                        String t = new String(b, 'UTF-8')
                        t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')   // "Found tag id where item is expected"
                             .replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')  // "Attribute android:x has already been defined"
                        b = t.getBytes('UTF-8')
                    }
                    f.bytes = b
                }
                resDirs << new File(dir, 'res')
            }
            if (!test && usesR) rPackages << pkg
        }
    } else if (a.type == 'jar' && a.scope == 'runtime') {
        nJar++
        a.file.withInputStream { explode(it, classes, null) }
    }
}
log.info("exploded ${nAar} AARs + ${nJar} runtime-only jars; ${resDirs.size()} res dirs; R packages: ${rPackages.join(':')}")

// ---- aapt v1 (Debian package 'aapt'; framework-res.apk = API 29) ----
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File apk = new File(aaptOut, 'resources.ap_')
def pk = rPackages as List
def cmd = [props['aapt.executable'] ?: 'aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', manifest.path, '-I', props['aapt.framework'],
           '-S', new File(base, 'src/main/res').path]          // app res first = highest priority
resDirs.each { cmd += ['-S', it.path] }                        // library res as overlays
cmd += ['-F', apk.path, '-J', gen.path, '--custom-package', pk[0]]   // R only for library packages
if (pk.size() > 1) cmd += ['--extra-packages', pk.drop(1).join(':')]
log.debug(cmd.join(' '))
def p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
def outText = p.inputStream.getText('UTF-8')
int rc = p.waitFor()
if (outText.trim()) log.info(outText.trim())
if (rc != 0) throw new RuntimeException("aapt failed (exit ${rc}):\n${outText}")
project.addCompileSourceRoot(gen.path)

// ---- Robolectric: where the merged manifest and the compiled resources are ----
File cfg = new File(testCls, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=${props['app.package']}
"""

// ---- stand-ins (stubs/): a JVM hosts file that maps every *.example host the code names to ${stubs.ip}, and
//      one self-signed certificate naming them all (the HTTPS stand-in's key store and the tests' trust store);
//      surefire's argLine points jdk.net.hosts.file and javax.net.ssl.trustStore at them ----
String ip = session.userProperties['stubs.ip'] ?: props['stubs.ip']
def names = [] as TreeSet
srcIn.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    names.addAll(f.getText('UTF-8').findAll(/\b[a-z0-9-]+(?:\.[a-z0-9-]+)*\.example\b/))
}
File stubsOut = new File(target, 'stubs')
stubsOut.mkdirs()
File hostsFile = new File(stubsOut, 'hosts'), p12 = new File(stubsOut, 'stand-ins.p12')
String hostsText = "127.0.0.1 localhost\n" + names.collect { "${ip} ${it}\n" }.join('')
if (!p12.file || !hostsFile.file || hostsFile.text != hostsText) {
    p12.delete()
    def kt = [System.getProperty('java.home') + '/bin/keytool', '-genkeypair', '-keystore', p12.path,
              '-storepass', props['stubs.storepass'], '-alias', 'stand-in', '-keyalg', 'EC', '-groupname', 'secp256r1',
              '-validity', '3650', '-dname', 'CN=stand-in', '-ext', 'SAN=' + names.collect { "dns:${it}" }.join(',')]
    def kp = new ProcessBuilder(kt).redirectErrorStream(true).start()
    String ktOut = kp.inputStream.getText('UTF-8')
    if (kp.waitFor() != 0) throw new RuntimeException("keytool failed:\n${ktOut}")
    hostsFile.text = hostsText
}
log.info("stand-ins: ${names.size()} hosts -> ${ip}")
