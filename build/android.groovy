// Android build step (runs at Maven's initialize phase): puts each AAR's classes.jar on the class
// paths in place of the .aar, patches the AARs' values files for Debian's aapt 10, runs aapt to make
// R.java (app and library packages) and target/resources.ap_, and writes Robolectric's test config.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def aarRoot = new File(target, "aars")
def resDirs = []
def packages = []
def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true

project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    if (!new File(dir, "AndroidManifest.xml").exists()) {
        dir.mkdirs()
        def p = ["unzip", "-qo", a.file.path, "-d", dir.path].execute()
        p.waitForProcessOutput(System.out, System.err)
        if (new File(dir, "res").isDirectory()) new File(dir, "res").eachFileRecurse { f ->
            if (f.name.endsWith(".xml") && f.parentFile.name.startsWith("values")) {
                def text = f.getText("UTF-8")
                def patched = text.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr format="[^"]*" name="(android:[^"]*)"/, '<attr name="$1"')
                if (patched != text) f.setText(patched, "UTF-8")
            }
        }
    }
    def classes = new File(dir, "classes.jar")
    a.file = classes
    a.artifactHandler = jarHandler
    if (a.scope in ["compile", "runtime"]) {
        def res = new File(dir, "res")
        if (res.isDirectory()) resDirs << res.path
        def rtxt = new File(dir, "R.txt")
        if (rtxt.exists() && rtxt.length() > 0) {
            def m = new File(dir, "AndroidManifest.xml").getText("UTF-8") =~ /package="([^"]+)"/
            if (m.find() && !packages.contains(m.group(1))) packages << m.group(1)
        }
    }
}

def rDir = new File(target, "generated-sources/r")
rDir.mkdirs()
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", new File(base, "src/main/AndroidManifest.xml").path,
           "-I", project.properties["aapt.android.jar"],
           "-S", new File(base, "src/main/res").path]
resDirs.each { cmd += ["-S", it] }
def assets = new File(base, "src/main/assets")
if (assets.isDirectory()) cmd += ["-A", assets.path]
cmd += ["-J", rDir.path, "--extra-packages", packages.join(":"), "-F", new File(target, "resources.ap_").path]
def out = new StringBuilder(), err = new StringBuilder()
def proc = cmd.execute()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(base, "stubs").path)

def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, "src/main/AndroidManifest.xml").path}
android_resource_apk=${new File(target, "resources.ap_").path}
android_custom_package=br.com.ibraph.uniaph
"""
