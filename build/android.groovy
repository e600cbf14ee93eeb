// Android part of the Maven build: unpacks the AARs onto the class paths, compiles the resources with Debian's aapt
// into target/resources.ap_ and R.java, writes each library's R from its R.txt, and tells Robolectric where the app is.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import groovy.xml.XmlSlurper

def base = project.basedir
def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def gen = new File(target, 'generated-sources/r')
def resDirs = []
ant.project.buildListeners.each { it.messageOutputLevel = 1 }
def libraries = [:]

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aars, "${a.groupId}.${a.artifactId}")
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        def classes = new File(dir, 'classes.jar')
        if (a.artifactId == 'OneSignal') {
            // Its classes still name the old support library: rewrite them to AndroidX.
            def jetified = new File(dir, 'classes-androidx.jar')
            def processor = Processor.getField('Companion').get(null).createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
            processor.transform([new FileMapping(classes, jetified)] as Set, true)
            classes = jetified
        }
        def out = new File(target, a.scope == 'test' ? 'test-classes' : 'classes')
        ([classes] + (new File(dir, 'libs').listFiles() ?: [])).findAll { it.name.endsWith('.jar') && it.exists() }.each {
            ant.unzip(src: it, dest: out) { patternset { exclude(name: 'META-INF/*.SF'); exclude(name: 'META-INF/*.RSA') } }
        }
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse(groovy.io.FileType.FILES) { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                // aapt v1 reads neither AAPT2's <id name=".."/> nor a format on an android: attr in a styleable.
                def text = f.text
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                        .replaceAll(/<attr format="[^"]*" (name="android:)/, '<attr $1')
                if (fixed != text) f.text = fixed
            }
        }
    }
    if (a.scope != 'test') {
        if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
        def rtxt = new File(dir, 'R.txt')
        if (rtxt.exists() && rtxt.length() > 0) libraries[new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()] = rtxt
    }
}

gen.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', "$base/src/main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-J', gen.path, '-F', "$target/resources.ap_", '--output-text-symbols', target.path,
               '-S', "$base/src/main/res"] + resDirs.collectMany { ['-S', it.path] } + ['-A', "$base/src/main/assets"]
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessErrorStream(output)
process.inputStream.text
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")

// Library R classes: each library's own symbols, with the values aapt gave the app.
def values = [:]
new File(target, 'R.txt').eachLine { line ->
    def m = line =~ /^(\S+) (\S+) (\S+) (.*)$/
    if (m) values["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
}
libraries.findAll { it.key != 'ru.calteto.box' }.each { pkg, rtxt ->
    def classes = [:].withDefault { [] }
    rtxt.eachLine { line ->
        def m = line =~ /^(\S+) (\S+) (\S+) /
        def value = m ? values["${m[0][2]} ${m[0][3]}"] : null
        if (value) classes[m[0][2]] << "public static final ${value[0]} ${m[0][3]} = ${value[0] == 'int[]' ? value[1].replace('{ }', '{}') : value[1]};"
    }
    def file = new File(gen, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = "package $pkg;\npublic final class R {\n" + classes.collect { type, fields ->
        "public static final class $type {\n${fields.join('\n')}\n}"
    }.join('\n') + '\n}\n'
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\nandroid_resource_apk=$target/resources.ap_\nandroid_custom_package=ru.calteto.box\n"
