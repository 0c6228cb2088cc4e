/*
 * Tests the @BuilderCall handler end to end. Each test hands a source string to compile, which
 * writes it to a temporary folder with the annotation import prepended, runs the system javac with
 * Lombok's and this project's code locations on the class path, and collects every non-note
 * diagnostic into messages. run then requires success, loads the class from that folder and
 * returns the string form of its static run() result. errors instead requires failure and returns
 * the collected messages. Because messages is only cleared explicitly, a test that compiles twice
 * sees the diagnostics of both compilations, in order.
 */
package lombok.javac.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import lombok.experimental.BuilderCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles small user sources with javac, Lombok and this project's classes on the class path, as a user's build
 * does, then runs what was generated through the source's own static {@code run()} method.
 */
public class HandleBuilderCallTest {

    /**
     * Holds sources, class files and lombok.config files; JUnit gives each test a fresh folder, so
     * class names can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Diagnostics from every compile in the current test, appended in order; JUnit makes a new
     * instance per test, so each test starts with an empty list.
     */
    private final List<String> messages = new ArrayList<String>();

    @Test
    public void typeTargetBuildsThroughStepsAndFromABuilder() throws Exception {
        // The step chain sets x=3 and label=p, and the builder filled through its setters gives
        // x=7 and label=q, so the joined text is "3:p 7:q".
        assertEquals("3:p 7:q", run("Point", "@BuilderCall public class Point {\n"
                + "    private final int x;\n"
                + "    private final String label;\n"
                + "    public static String run() {\n"
                + "        Point p = Point.builder()._x_____(3)._label_(\"p\")._build_();\n"
                + "        Point.BC.Builder b = new Point.BC.Builder(); b.setX(7); b.setLabel(\"q\");\n"
                + "        Point q = Point.build(b);\n"
                + "        return p.x + \":\" + p.label + \" \" + q.x + \":\" + q.label;\n"
                + "    }\n"
                + "}\n"));
        // A later step is not reachable before an earlier one.
        assertTrue(errors("Point", "@BuilderCall public class Point {\n"
                + "    int x; String label;\n"
                + "    static Object run() { return Point.builder()._label_(\"p\"); }\n"
                + "}\n").get(0).contains("cannot find symbol"));
    }

    @Test
    public void valueFieldWithInitializerIsLeftOutUnlessNonFinal() throws Exception {
        // @Value makes the fields final, so fixed, which has an initializer, gets no step and
        // keeps f, while the @NonFinal field free keeps a step that replaces its default d with g.
        assertEquals("V(x=1, fixed=f, free=g)", run("V", "@lombok.Value @BuilderCall public class V {\n"
                + "    int x;\n"
                + "    String fixed = \"f\";\n"
                + "    @lombok.experimental.NonFinal String free = \"d\";\n"
                + "    public static String run() { return V.builder()._x_____(1)._free__(\"g\")._build_().toString(); }\n"
                + "}\n"));
    }

    @Test
    public void constructorTargetKeepsTypeArgumentsAndCheckedExceptions() throws Exception {
        // n=1 builds normally and reads value z, then n=-1 makes the constructor throw
        // IOException("neg") both through the steps and through Box.build, so neg is appended
        // twice; the catch blocks only compile if the checked exception is still declared.
        assertEquals("z neg neg", run("Box", "public class Box<T> {\n"
                + "    private final T value;\n"
                + "    @BuilderCall public Box(T value, int n) throws java.io.IOException {\n"
                + "        this.value = value;\n"
                + "        if (n < 0) throw new java.io.IOException(\"neg\");\n"
                + "    }\n"
                + "    public static String run() throws Exception {\n"
                + "        String out = Box.<String>builder()._value_(\"z\")._n_____(1)._build_().value;\n"
                + "        try { Box.<String>builder()._value_(\"z\")._n_____(-1)._build_(); } catch (java.io.IOException e) { out += \" \" + e.getMessage(); }\n"
                + "        Box.BC.Builder<String> b = new Box.BC.Builder<String>(); b.setValue(\"y\"); b.setN(-1);\n"
                + "        try { Box.build(b); } catch (java.io.IOException e) { out += \" \" + e.getMessage(); }\n"
                + "        return out;\n"
                + "    }\n"
                + "}\n"));
        // A constructor with its own type parameters is rejected, and the list must hold exactly
        // this one message.
        assertEquals(Arrays.asList("@BuilderCall is not supported on constructors with constructor type parameters."),
                errors("Box", "public class Box { @BuilderCall <T> Box(T t) {} }\n"));
    }

    @Test
    public void staticMethodTargetIsInvokedThroughStepsAndFromAnInvoker() throws Exception {
        // add(2, 5) gives 7, the void say stores hi, the invoker filled by setters gives 1 + 2 =
        // 3, and the parameterless none takes an invoker with no steps and returns an empty list,
        // so 0.
        assertEquals("7 hi 3 0", run("Calc", "public class Calc {\n"
                + "    static String said = \"\";\n"
                + "    @BuilderCall static int add(int a, int b) { return a + b; }\n"
                + "    @BuilderCall static void say(String word) { said = word; }\n"
                + "    @BuilderCall static <T> java.util.List<T> none() { return new java.util.ArrayList<T>(); }\n"
                + "    public static String run() {\n"
                + "        int sum = Calc.addInvoker()._a_(2)._b_(5)._invoke_();\n"
                + "        Calc.sayInvoker()._word__(\"hi\")._invoke_();\n"
                + "        Calc.BC.AddInvoker i = new Calc.BC.AddInvoker(); i.setA(1); i.setB(2);\n"
                + "        return sum + \" \" + said + \" \" + Calc.add(i) + \" \" + Calc.none(Calc.<String>noneInvoker()).size();\n"
                + "    }\n"
                + "}\n"));
    }

    @Test
    public void instanceMethodTargetIsInvokedOnItsReceiver() throws Exception {
        // With base 10 the step chain gives 3 * 10 + 4 = 34 and the invoker filled by setters
        // gives 2 * 10 + 1 = 21; map shows a method type argument passing through mapInvoker to
        // the result 5.
        assertEquals("34 21 5", run("Calc", "public class Calc<T> {\n"
                + "    int base = 10;\n"
                + "    @BuilderCall int scale(int factor, int offset) { return factor * this.base + offset; }\n"
                + "    @BuilderCall <R> R map(R value) { return value; }\n"
                + "    public static String run() {\n"
                + "        Calc<String> calc = new Calc<String>();\n"
                + "        int scaled = calc.scaleInvoker()._factor____(3)._offset____(4)._invoke_();\n"
                + "        Calc.BC.ScaleInvoker<String> i = new Calc.BC.ScaleInvoker<String>(); i.setFactor(2); i.setOffset(1);\n"
                + "        Integer mapped = calc.<Integer>mapInvoker()._value_(5)._invoke_();\n"
                + "        return scaled + \" \" + calc.scale(i) + \" \" + mapped;\n"
                + "    }\n"
                + "}\n"));
    }

    @Test
    public void namesReplaceTheDefaultsAndMustBeIdentifiers() throws Exception {
        // The custom names replace builder(), the Builder class and _build_(): make() starts the
        // chain, the nested class is Maker and go() runs it, so twice(2) yields 4.
        assertEquals("4", run("N", "public class N {\n"
                + "    @BuilderCall(builderMethodName = \"make\", builderClassName = \"Maker\", buildMethodName = \"go\")\n"
                + "    static int twice(int a) { return 2 * a; }\n"
                + "    public static String run() { N.BC.Maker m = new N.BC.Maker(); m.setA(2); return \"\" + N.make()._a_(2).go(); }\n"
                + "}\n"));
        // A name containing a space is rejected, and this must be the only diagnostic.
        assertEquals(Arrays.asList("buildMethodName must be a valid java identifier."),
                errors("N", "public class N { @BuilderCall(buildMethodName = \"no go\") static void f() {} }\n"));
    }

    @Test
    public void severalTargetsShareOneContainer() throws Exception {
        // Ops declares no nested type in its source, so a declared-class count of 1 shows both
        // invokers went into one generated type; the sums are 2 + 3 = 5 and 2 - 3 = -1.
        assertEquals("5 -1 1", run("Ops", "public class Ops {\n"
                + "    @BuilderCall static int add(int a, int b) { return a + b; }\n"
                + "    @BuilderCall static int sub(int a, int b) { return a - b; }\n"
                + "    public static String run() {\n"
                + "        return Ops.addInvoker()._a_(2)._b_(3)._invoke_() + \" \" + Ops.subInvoker()._a_(2)._b_(3)._invoke_()\n"
                + "                + \" \" + Ops.class.getDeclaredClasses().length;\n"
                + "    }\n"
                + "}\n"));
    }

    @Test
    public void flagUsageSettingFlagsEachUse() throws Exception {
        String source = "public class F { @BuilderCall static void f() {} }\n";
        String flagged = "Use of @BuilderCall is flagged according to lombok configuration.";
        // At warning level the compile still succeeds but reports the flag message exactly once.
        Files.write(this.folder.getRoot().toPath().resolve("lombok.config"), "lombok.builder.flagUsage = warning\n".getBytes());
        assertTrue(compile("F", source));
        assertEquals(Arrays.asList(flagged), this.messages);
        this.messages.clear();
        // Lombok keeps a configuration it has read for a while, so the other setting goes into a folder of its own.
        Files.write(this.folder.newFolder("strict").toPath().resolve("lombok.config"), "lombok.builder.flagUsage = error\n".getBytes());
        // The same source under strict/ is written to strict/F.java, so the error setting beside
        // it applies and compilation fails with the same text.
        assertEquals(Arrays.asList(flagged), errors("strict/F", source));
    }

    /**
     * Fails the test with the collected messages as its text if compilation fails; the loader
     * reads classes from the folder root and is closed after the call, and String.valueOf turns
     * any return value, including null, into text.
     */
    private String run(String className, String source) throws Exception {
        boolean compiled = compile(className, source);
        assertTrue(this.messages.toString(), compiled);
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[]{this.folder.getRoot().toURI().toURL()})) {
            return String.valueOf(loader.loadClass(className).getMethod("run").invoke(null));
        }
    }

    /**
     * Returns the shared list itself, so it also holds messages from earlier compiles in the same
     * test.
     */
    private List<String> errors(String className, String source) throws Exception {
        assertFalse(compile(className, source));
        return this.messages;
    }

    /**
     * className may include a subfolder, as in strict/F, which places the file beside a
     * lombok.config there, while class files always go to the folder root. No processor path is
     * passed, so javac looks for annotation processors on this class path, which is how Lombok's
     * processing runs.
     */
    private boolean compile(String className, String source) throws Exception {
        File file = new File(this.folder.getRoot(), className + ".java");
        Files.write(file.toPath(), ("import lombok.experimental.BuilderCall;\n" + source).getBytes());
        String classPath = codeSource(lombok.Value.class) + File.pathSeparator + codeSource(BuilderCall.class);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            boolean ok = javac.getTask(null, files, diagnostics, Arrays.asList("-classpath", classPath, "-d", this.folder.getRoot().getPath()),
                    null, files.getJavaFileObjects(file)).call();
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                // Notes are dropped while warnings and errors are kept, so the flag-usage warning
                // is visible even when the compile succeeds.
                if (d.getKind() != Diagnostic.Kind.NOTE)
                    this.messages.add(d.getMessage(null));
            }
            return ok;
        }
    }

    private static String codeSource(Class<?> type) throws Exception {
        // Path of the jar or class directory the type was loaded from, used as one class path
        // entry.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
}
