// Run by gmavenplus at generate-sources. Plain Maven can't resolve AndroidX (hard version ranges, AARs),
// so this asks Maven's resolver for the graph of the pom's android.roots, keeps the highest version of
// each artifact, unpacks their classes into target/classes, and runs aapt for the R classes and the
// resource table that Robolectric loads (com/android/tools/test_config.properties).
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.tools.ToolProvider
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null // no conflict resolution: every version stays in the graph
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def base = project.basedir

def best = [:] // group:artifact -> highest version
def higher = { k, v -> !best[k] || new ComparableVersion(v) > new ComparableVersion(best[k]) }
def roots = project.properties['android.roots'].split() as List
while (true) {
    def seen = [] as Set
    def walk
    walk = { node ->
        node.children.each { c ->
            def a = c.artifact
            if (higher("$a.groupId:$a.artifactId", a.version)) best["$a.groupId:$a.artifactId"] = a.version
            if (seen.add("$a")) walk(c)
        }
    }
    def deps = roots.collect { new Dependency(new DefaultArtifact(it), 'runtime') }
    walk(system.collectDependencies(rs, new CollectRequest(deps, null, repos)).root)
    // Gradle publishes version alignment as dependencyManagement, which Maven reads from the root only.
    def raised = [] as Set
    best.each { k, v ->
        system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact("$k:$v"), repos, null))
            .managedDependencies*.artifact.each { m ->
                def mk = "$m.groupId:$m.artifactId"
                if (best[mk] && higher(mk, m.version)) raised << "$mk:$m.version"
            }
    }
    if (!raised) break
    roots += raised
}

def unpack = { InputStream input ->
    def zip = new ZipInputStream(input)
    for (def e = zip.nextEntry; e != null; e = zip.nextEntry) {
        def n = e.name
        if (e.directory || n.endsWith('module-info.class') || n.startsWith('META-INF/versions/') ||
            n ==~ /META-INF\/[^\/]+\.(SF|RSA|DSA)/) continue
        def f = new File(classes, n)
        f.parentFile.mkdirs()
        Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
def resDirs = [], packages = []
best.findAll { k, v -> !k.startsWith('org.jetbrains.kotlin:') }.each { k, v ->
    def file = ['aar', 'jar'].findResult { ext ->
        try {
            system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact("$k:$ext:$v"), repos, null)).artifact.file
        } catch (ignored) { null }
    }
    new ZipFile(file).withCloseable { zip ->
        if (!file.name.endsWith('.aar')) return unpack(new FileInputStream(file))
        if (zip.getEntry('classes.jar')) unpack(zip.getInputStream(zip.getEntry('classes.jar')))
        if (!zip.getEntry('R.txt')?.size) return
        def res = new File(target, "aar/$k/res".replace(':', '/'))
        zip.entries().findAll { it.name.startsWith('res/') && !it.directory }.each { e ->
            def f = new File(res.parentFile, e.name)
            f.parentFile.mkdirs()
            // Debian's aapt knows API 29's attributes only, and takes ids as items.
            if (!e.name.endsWith('.xml')) Files.copy(zip.getInputStream(e), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            else f.text = zip.getInputStream(e).getText('UTF-8').replace('<attr name="android:lStar"/>', '')
                .replace('<id name=', '<item type="id" name=')
        }
        if (res.exists()) resDirs << res
        packages << (zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
    }
}

def gen = new File(target, 'generated-sources/r')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def resources = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I',
           '/usr/share/android-framework-res/framework-res.apk', '-S', new File(base, 'src/main/res')] +
    resDirs.collectMany { ['-S', it] } + ['--extra-packages', packages.join(':'), '-J', gen, '-F', resources]
gen.mkdirs()
def aapt = cmd*.toString().execute()
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue()) throw new IllegalStateException("aapt failed: $cmd")
def sources = []
gen.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
if (ToolProvider.systemJavaCompiler.run(null, null, null, *(['-d', classes.path] + sources))) {
    throw new IllegalStateException('javac failed on the R classes')
}
def config = new File(classes, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$resources\n" +
    'android_custom_package=net.zaldevan.myapplication\n'
