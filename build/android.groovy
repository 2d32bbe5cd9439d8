// Build step run by gmavenplus in generate-sources: puts each AAR's classes on the class path,
// merges the manifests, makes R with Debian's aapt and writes Robolectric's test config.
import com.android.manifmerger.ManifestMerger2
import com.android.manifmerger.MergingReport
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import com.android.utils.StdLogger
import org.apache.maven.artifact.handler.DefaultArtifactHandler

import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def appPackage = 'br.com.zenviza.notificacaodenovosvideos'
def target = new File(project.build.directory)
def androidDir = new File(target, 'android')
def rDir = new File(target, 'generated-sources/r')
androidDir.mkdirs()
rDir.mkdirs()

def namesSupport = { File aar ->
    def zip = new ZipFile(aar)
    try {
        zip.entries().any { e ->
            if (!(e.name.endsWith('.jar') || e.name.endsWith('.xml'))) return false
            def bytes = zip.getInputStream(e).bytes
            if (e.name.endsWith('.jar')) {
                def inner = new java.util.zip.ZipInputStream(new ByteArrayInputStream(bytes))
                def entry
                while ((entry = inner.nextEntry) != null) {
                    if (new String(inner.readAllBytes(), 'ISO-8859-1').contains('android/support/')) return true
                }
                return false
            }
            new String(bytes, 'UTF-8').contains('android.support')
        }
    } finally {
        zip.close()
    }
}

def resDirs = []
def assetDirs = []
def libManifests = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    if (!dir.exists()) {
        File aar = artifact.file
        def google = artifact.groupId.startsWith('androidx') || artifact.groupId.startsWith('com.google')
        if (!google && namesSupport(aar)) {
            def jetified = new File(target, "jetified/${aar.name}")
            jetified.parentFile.mkdirs()
            Processor.getField('Companion').get(null)
                .createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, (String) null)
                .transform2([new FileMapping(aar, jetified)] as Set, true, false)
            aar = jetified
        }
        def zip = new ZipFile(aar)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) new ZipOutputStream(new FileOutputStream(classes)).close()
        def res = new File(dir, 'res')
        if (res.exists()) {
            res.eachFileRecurse { f ->
                if (!f.name.endsWith('.xml')) return
                def folder = f.parentFile.name
                def text = f.getText('UTF-8')
                def fixed = text
                if (folder.startsWith('values')) fixed = fixed.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                if (folder.startsWith('layout') || folder.startsWith('menu')) fixed = fixed.replace('"@id/', '"@+id/')
                if (fixed != text) f.setText(fixed, 'UTF-8')
            }
        }
    }
    if (new File(dir, 'assets').exists()) assetDirs << new File(dir, 'assets')
    artifact.file = new File(dir, 'classes.jar')
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    artifact.artifactHandler = handler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def extra = new org.apache.maven.artifact.DefaultArtifact(artifact.groupId, "${artifact.artifactId}-${jar.name}",
            artifact.version, artifact.scope, 'jar', null, new DefaultArtifactHandler('jar'))
        extra.file = jar
        project.artifacts.add(extra)
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        libManifests << manifest
        def pkg = new groovy.xml.XmlSlurper().parse(manifest).@package.text()
        if (new File(dir, 'res').exists() && pkg && !packages.contains(pkg)) {
            packages << pkg
            resDirs << new File(dir, 'res')
        }
    }
}

def mainManifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def invoker = ManifestMerger2.newMerger(mainManifest, new StdLogger(StdLogger.Level.WARNING), ManifestMerger2.MergeType.APPLICATION)
    .setPlaceHolderValue('applicationId', appPackage)
libManifests.each { invoker.addLibraryManifest(it) }
def report = invoker.merge()
if (report.result.isError()) throw new IllegalStateException(report.reportString)
def mergedManifest = new File(androidDir, 'AndroidManifest.xml')
mergedManifest.setText(report.getMergedDocument(MergingReport.MergedManifestKind.MERGED), 'UTF-8')

def resourceApk = new File(androidDir, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', mergedManifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-J', rDir.path, '-F', resourceApk.path, '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { command += ['-S', it.path] }
assetDirs.each { command += ['-A', it.path] }
command += ['--extra-packages', packages.join(':')]
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${mergedManifest.path}\n" +
    "android_resource_apk=${resourceApk.path}\n" +
    "android_custom_package=${appPackage}\n"
