/*
 * Generates a staged builder for a class, constructor or method annotated with @BuilderCall, in
 * which setter calls must follow parameter order and end in a build or invoke call. handle works
 * out the target's return type, type parameters, thrown exceptions, and ordered parameter names
 * and types, then passes them to BuilderEditor. The make methods must run in the order shown,
 * because each one returns the node the next one needs. That order is: the BC holder class, then
 * the setter and build interfaces, then the build class, then the builder class, then two entry
 * methods on the annotated type. The setter interfaces are linked by their return types, so a
 * chain started from the builder method cannot skip or reorder a parameter.
 */
package lombok.javac.handlers;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCAnnotation;
import com.sun.tools.javac.tree.JCTree.JCAssign;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCModifiers;
import com.sun.tools.javac.tree.JCTree.JCNewClass;
import com.sun.tools.javac.tree.JCTree.JCPrimitiveTypeTree;
import com.sun.tools.javac.tree.JCTree.JCReturn;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCTypeParameter;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Name;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.ConfigurationKeys;
import lombok.Value;
import lombok.core.AST;
import lombok.core.AnnotationValues;
import lombok.core.HandlerPriority;
import lombok.core.handlers.HandlerUtil;
import lombok.experimental.BuilderCall;
import lombok.experimental.NonFinal;
import lombok.javac.Javac;
import lombok.javac.JavacAnnotationHandler;
import lombok.javac.JavacNode;
import lombok.javac.JavacTreeMaker;

/**
 * The negative priority schedules this handler earlier than handlers left at the default priority.
 */
@HandlerPriority(-1024)
public class HandleBuilderCall extends JavacAnnotationHandler<BuilderCall> {

    @Override
    public void handle(AnnotationValues<BuilderCall> annotation, JCAnnotation ast, JavacNode annotationNode) {
        // Reports use of this experimental feature, according to the builder flag-usage
        // configuration key, before anything is generated.
        HandlerUtil.handleExperimentalFlagUsage(annotationNode, ConfigurationKeys.BUILDER_FLAG_USAGE, "@BuilderCall");
        BuilderCall builderInstance = annotation.getInstance();
        String builderMethodName = builderInstance.builderMethodName();
        String buildMethodName = builderInstance.buildMethodName();
        String builderClassName = builderInstance.builderClassName();
        // Null attribute values become the empty string, which from here on means "use the default
        // chosen below for this kind of target".
        if (builderMethodName == null) {
            builderMethodName = "";
        }
        if (buildMethodName == null) {
            buildMethodName = "";
        }
        if (builderClassName == null) {
            builderClassName = "";
        }
        // Only names that were given explicitly are validated; if checkName rejects one, the
        // handler returns before the annotation is removed and generates nothing.
        if (!builderMethodName.isEmpty() && !
                HandlerUtil.checkName("builderMethodName", builderMethodName, annotationNode))
            return;
        if (!buildMethodName.isEmpty() && !
                HandlerUtil.checkName("buildMethodName", buildMethodName, annotationNode))
            return;
        if (!builderClassName.isEmpty() && !
                HandlerUtil.checkName("builderClassName", builderClassName, annotationNode))
            return;
        // The annotation and its import are removed from the tree before any code is generated.
        JavacHandlerUtil.deleteAnnotationIfNeccessary(annotationNode, BuilderCall.class);
        JavacHandlerUtil.deleteImportFromCompilationUnit(annotationNode, "lombok.experimental.BuilderCall");
        // Starts as the annotated node; for constructors and methods it is replaced by the
        // enclosing class, because all generated code is injected there.
        JavacNode tdParent = annotationNode.up();
        final List<JCExpression> typesOfParameters = new ArrayList<JCExpression>();
        final List<Name> namesOfParameters = new ArrayList<Name>();
        com.sun.tools.javac.util.List<JCTypeParameter> typeParams = com.sun.tools.javac.util.List.nil();
        com.sun.tools.javac.util.List<JCExpression> thrownExceptions = com.sun.tools.javac.util.List.nil();
        // Stays null for classes and constructors; generateBuildMethodBody treats null as
        // "construct with new" instead of "call a method".
        Name methodName = null;
        boolean isOnNonStaticMethod = false;
        JCExpression returnType = null;
        // Non-null only when a method or constructor is annotated; its parameters are appended to
        // the builder parameters after the branch below.
        JCMethodDecl fillParametersFrom = (tdParent.get() instanceof JCMethodDecl) ? (JCMethodDecl) tdParent.get() : null;
        // Class case: the parameters come from the fields, and the object is built through a
        // constructor over those same fields.
        if (tdParent.get() instanceof JCClassDecl) {
            JCClassDecl td = (JCClassDecl) tdParent.get();
            ListBuffer<JavacNode> allFields = new ListBuffer<JavacNode>();
            boolean valuePresent = JavacHandlerUtil.hasAnnotation(Value.class, tdParent);
            // Collects, in declaration order, the fields that become parameters. The generated
            // package-private constructor then takes exactly that list, and HandleConstructor is
            // told to skip it if a constructor already exists; the build step calls it with
            // arguments in the same order. On a @Value class, a field that already has an
            // initializer is skipped unless it is @NonFinal, because a final field with an
            // initializer cannot take a constructor argument.
            for (JavacNode fieldNode : HandleConstructor.findAllFields(tdParent)) {
                JCVariableDecl fd = (JCVariableDecl) fieldNode.get();
                if (fd.init != null && valuePresent && !
                        JavacHandlerUtil.hasAnnotation(NonFinal.class, fieldNode))
                    continue;
                // Uses the field name with any configured prefix removed, so the builder fields
                // and setters carry the bare name.
                namesOfParameters.add(JavacHandlerUtil.removePrefixFromField(fieldNode));
                typesOfParameters.add(fd.vartype);
                allFields.append(fieldNode);
            }
            (new HandleConstructor()).generateConstructor(tdParent, AccessLevel.PACKAGE,
                    com.sun.tools.javac.util.List.nil(), allFields.toList(), false, null,
                    HandleConstructor.SkipIfConstructorExists.I_AM_BUILDER, annotationNode);
            // The result type is the class itself with its own type parameters, for example Box<T>
            // for class Box<T>.
            returnType = JavacHandlerUtil.namePlusTypeParamsToTypeReference(tdParent.getTreeMaker(), null, td.name, false, td.typarams);
            typeParams = td.typarams;
            thrownExceptions = com.sun.tools.javac.util.List.nil();
            isOnNonStaticMethod = false;
            // Class defaults: builder method builder, build method _build_, and builder class
            // Builder, which is the capitalised builder method name.
            if (builderMethodName.isEmpty())
                builderMethodName = "builder";
            if (buildMethodName.isEmpty())
                buildMethodName = "_build_";
            if (builderClassName.isEmpty())
                builderClassName = capital(builderMethodName);
        } else if (fillParametersFrom != null && fillParametersFrom.getName().toString().equals("<init>")) {
            // Constructor type parameters are refused, because the builder types only carry the
            // class's type parameters.
            if (!fillParametersFrom.typarams.isEmpty()) {
                annotationNode.addError("@BuilderCall is not supported on constructors with constructor type parameters.");

                return;
            }
            JavacNode classNode = tdParent.up();
            JCClassDecl td = (JCClassDecl) classNode.get();
            returnType = JavacHandlerUtil.namePlusTypeParamsToTypeReference(classNode.getTreeMaker(), null, td.name, false, td.typarams);
            typeParams = td.typarams;
            tdParent = classNode;
            // Exceptions declared by the constructor are redeclared on the generated build
            // methods.
            thrownExceptions = fillParametersFrom.thrown;
            isOnNonStaticMethod = false;
            // Constructors use the same defaults as classes.
            if (builderMethodName.isEmpty())
                builderMethodName = "builder";
            if (buildMethodName.isEmpty())
                buildMethodName = "_build_";
            if (builderClassName.isEmpty()) {
                builderClassName = capital(builderMethodName);
            }
        } else if (fillParametersFrom != null) {
            // Method case: the result type is a copy of the method's return type, the method's own
            // type parameters are carried over, and code goes into the enclosing class.
            JavacNode classNode = tdParent.up();
            returnType = JavacHandlerUtil.cloneType(classNode.getTreeMaker(), fillParametersFrom.restype, annotationNode);
            typeParams = fillParametersFrom.typarams;
            thrownExceptions = fillParametersFrom.thrown;
            tdParent = classNode;
            methodName = fillParametersFrom.name;
            // A missing STATIC flag marks an instance method. This makes the entry methods
            // non-static, puts the enclosing class's type parameters in front on every builder
            // type, and gives the builder a _target_ field.
            isOnNonStaticMethod = ((fillParametersFrom.mods.flags & Flags.STATIC) == 0L);
            // Defaults are derived from the method name: for add they are addInvoker, _invoke_ and
            // builder class AddInvoker.
            if (builderMethodName.isEmpty())
                builderMethodName = methodName + "Invoker";
            if (buildMethodName.isEmpty())
                buildMethodName = "_invoke_";
            if (builderClassName.isEmpty()) {
                builderClassName = capital(builderMethodName);
            }
        } else {
            // Any other kind of annotated node is rejected, and nothing is generated.
            annotationNode.addError("@BuilderCall is only supported on types, constructors, static methods, and non-static methods.");
            return;
        }
        // Constructor and method parameters are appended in declaration order; in the class case
        // fillParametersFrom is null and the list was already filled from the fields.
        if (fillParametersFrom != null)
            for (JCVariableDecl param : fillParametersFrom.params) {
                namesOfParameters.add(param.name);
                typesOfParameters.add(param.vartype);
            }
        // Example: static int add(int a, int b) in Calc yields Calc.BC.AddInvokerInterfaces with
        // nested A, B and _INVOKE_ interfaces, plus Calc.BC.AddInvokerInvoke and
        // Calc.BC.AddInvoker. It also yields Calc.addInvoker(), returning the A interface, and an
        // overload Calc.add(BC.AddInvoker builder) that calls Calc.add(builder.a, builder.b).
        BuilderEditor editor = new BuilderEditor(tdParent, annotationNode, methodName, typeParams, isOnNonStaticMethod, returnType, namesOfParameters, typesOfParameters, thrownExceptions, builderClassName, builderMethodName, buildMethodName);
        JavacNode bc = editor.makeBC();
        JavacNode builderInterface = editor.makeBuilderInterface(bc);
        // Both the build class and the builder class are injected into builderInterface.up(),
        // which is BC, beside the interface holder rather than inside it.
        JavacNode buildClass = editor.makeBuildClass(builderInterface);
        JavacNode builderClass = editor.makeBuilderClass(builderInterface, buildClass);
        editor.makeBuilderMethod(builderClass);
        editor.makeBuilderMethodWithBuilderParameter(builderClass);
        // The builder class gets a public no-argument constructor unless it already has one;
        // makeBuilderMethod's new BC.Builder() relies on it. For instance methods,
        // makeConstructorsForNonStaticMethod has already added constructors, so this step finds
        // one and adds nothing.
        if (JavacHandlerUtil.constructorExists(builderClass) == JavacHandlerUtil.MemberExistsResult.NOT_EXISTS) {
            JCMethodDecl cd = HandleConstructor.createConstructor(AccessLevel.PUBLIC,
                    com.sun.tools.javac.util.List.nil(), builderClass,
                    com.sun.tools.javac.util.List.nil(), false, annotationNode);
            if (cd != null) {
                JavacHandlerUtil.injectMethod(builderClass, cd);
            }
        }
    }

    /**
     * Holds what handle derived about the target and builds every generated type and method from
     * it; namesOfParameters and typesOfParameters are parallel lists read by the same index.
     */
    private static class BuilderEditor {
        public final JavacNode tdParent;
        public final JavacNode annotationNode;
        public final Name methodName;
        public final com.sun.tools.javac.util.List<JCTypeParameter> typeParams;
        public final boolean isOnNonStaticMethod;
        public final JCExpression returnType;
        public final com.sun.tools.javac.util.List<JCExpression> thrownExceptions;
        public final List<Name> namesOfParameters;
        public final List<JCExpression> typesOfParameters;
        public final String builderClassName;
        public final String builderMethodName;
        public final String buildMethodName;
        /**
         * Tree maker taken from tdParent, shared by every factory call in the editor.
         */
        private final JavacTreeMaker maker;

        /**
         * tdParent must already be the class that receives the generated code, since its tree
         * maker and name table are used throughout.
         */
        public BuilderEditor(JavacNode tdParent, JavacNode annotationNode, Name methodName, com.sun.tools.javac.util.List<JCTypeParameter> typeParams, boolean isOnNonStaticMethod, JCExpression returnType, List<Name> namesOfParameters, List<JCExpression> typesOfParameters, com.sun.tools.javac.util.List<JCExpression> thrownExceptions, String builderClassName, String builderMethodName, String buildMethodName) {
            this.tdParent = tdParent;
            this.annotationNode = annotationNode;
            this.isOnNonStaticMethod = isOnNonStaticMethod;
            this.thrownExceptions = thrownExceptions;
            this.typeParams = typeParams;
            this.returnType = returnType;
            this.methodName = methodName;
            this.namesOfParameters = namesOfParameters;
            this.typesOfParameters = typesOfParameters;
            this.builderClassName = builderClassName;
            this.builderMethodName = builderMethodName;
            this.buildMethodName = buildMethodName;
            this.maker = tdParent.getTreeMaker();
        }

        public JavacNode makeBC() {
            for (JavacNode node : this.tdParent.down()) {
                if ("BC".equals(node.getName()) && node.get() instanceof JCClassDecl)
                    return node;
            }
            Name bcName = this.tdParent.toName("BC");
            JCModifiers mods = this.maker.Modifiers(Flags.STATIC | Flags.PUBLIC);
            JCClassDecl bc = this.maker.ClassDef(mods, bcName, com.sun.tools.javac.util.List.nil(), null,
                    com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.nil());
            JavacHandlerUtil.recursiveSetGeneratedBy((JCTree) bc, this.annotationNode);
            return JavacHandlerUtil.injectType(this.tdParent, bc);
        }

        /**
         * Builds the interface holder inside BC: one interface per parameter, named by the
         * upper-cased parameter name and declaring one padded setter, plus a build interface named
         * by the upper-cased build method name. For parameters name and age with _build_:
         * NAME._name__ returns AGE, AGE._age___ returns _BUILD_, and _BUILD_ declares _build_().
         */
        public JavacNode makeBuilderInterface(JavacNode bc) {
            Name builderInterfaceName = this.tdParent.toName(this.builderClassName + "Interfaces");
            JCModifiers mods = this.maker.Modifiers(Flags.STATIC | Flags.PUBLIC | Flags.INTERFACE);
            JCClassDecl builder = this.maker.ClassDef(mods, builderInterfaceName, com.sun.tools.javac.util.List.nil(), null,
                    com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.nil());
            JavacNode builderInterface = JavacHandlerUtil.injectType(bc, builder);
            // All setters share one padded name length; see maxSetterMethodNameLength.
            int maxSetterMethodNameLength = maxSetterMethodNameLength();
            com.sun.tools.javac.util.List<JCTypeParameter> tps = generateBuilderTypeParameters();
            // These declarations are never injected; they only supply each parameter's name and a
            // copied type for the setter prototypes.
            List<JCVariableDecl> fields = generateFields();
            // With no parameters the loop runs zero times, and only the build interface is
            // produced.
            for (int i = 0; i < fields.size(); i++) {
                JCVariableDecl field = fields.get(i);
                JavacNode setterInterface = makeSetterInterface(builderInterface, toUpperCase(field.name), tps);
                // Each setter interface returns the next one; the last returns the build interface.
                Name returnName = (i == fields.size() - 1) ? this.tdParent.toName(this.buildMethodName.toUpperCase()) : toUpperCase(fields.get(i + 1).name);
                JCExpression setterReturnType = JavacHandlerUtil.namePlusTypeParamsToTypeReference(this.maker, null, returnName, false, tps);
                String setterMethodName = formatSetterMethodName(field.name.toString(), maxSetterMethodNameLength);
                JCMethodDecl setterMethod = generateSetterMethodPrototype(setterReturnType, this.tdParent.toName(setterMethodName), field);
                JavacHandlerUtil.injectMethod(setterInterface, setterMethod);
            }
            // The build interface's method has no body, so it stays abstract; the build class
            // provides the implementation.
            JavacNode buildInterface = makeBuildInterface(builderInterface, tps);
            JCMethodDecl buildMethod = generateBuildMethodPrototype();
            JavacHandlerUtil.injectMethod(buildInterface, buildMethod);
            JavacHandlerUtil.recursiveSetGeneratedBy((JCTree) builderInterface.get(), this.annotationNode);
            return builderInterface;
        }

        /**
         * Creates the private static class that the last setter returns. It implements the build
         * interface, keeps the finished builder in a final field named builder set by a private
         * constructor, and implements the build method by reading that field. Its name is the
         * builder class name plus the capitalised, trimmed build method name; for example, Builder
         * plus Build gives BuilderBuild.
         */
        public JavacNode makeBuildClass(JavacNode builderInterface) {
            com.sun.tools.javac.util.List<JCTypeParameter> tps = generateBuilderTypeParameters();
            com.sun.tools.javac.util.List<JCExpression> superInterfaces = com.sun.tools.javac.util.List.of(
                    qualifiedTypeReference(new String[]{"BC", builderInterface.getName(), this.buildMethodName.toUpperCase()}, tps));
            JCModifiers mods = this.maker.Modifiers(Flags.PRIVATE | Flags.STATIC);
            Name name = this.tdParent.toName(this.builderClassName + HandleBuilderCall.capital(HandleBuilderCall.trimUnderscores(this.buildMethodName)));
            JCClassDecl builder = this.maker.ClassDef(mods, name, JavacHandlerUtil.copyTypeParams(this.annotationNode, tps), null, superInterfaces,
                    com.sun.tools.javac.util.List.nil());
            JavacNode buildClass = JavacHandlerUtil.injectType(builderInterface.up(), builder);
            JCModifiers fieldMods = this.maker.Modifiers(Flags.PRIVATE | Flags.FINAL);
            Name fieldName = this.tdParent.toName("builder");
            // The field type names the builder class in BC, which makeBuilderClass injects
            // afterwards.
            JCExpression type = qualifiedTypeReference(new String[]{"BC", this.builderClassName}, tps);
            JCVariableDecl field = this.maker.VarDef(fieldMods, fieldName, type, null);
            JavacNode builderFieldNode = JavacHandlerUtil.injectField(buildClass, field);
            JCMethodDecl cd = HandleConstructor.createConstructor(AccessLevel.PRIVATE,
                    com.sun.tools.javac.util.List.nil(), buildClass,
                    com.sun.tools.javac.util.List.of(builderFieldNode), false, this.annotationNode);
            if (cd != null) {
                JavacHandlerUtil.injectMethod(buildClass, cd);
            }
            // The body reads its arguments from this class's builder field and, for instance
            // methods, uses builder._target_ as the receiver.
            makeBuildMethod(buildClass);
            JavacHandlerUtil.recursiveSetGeneratedBy((JCTree) buildClass.get(), this.annotationNode);
            return buildClass;
        }

        /**
         * Creates the public static builder class in BC, implementing every setter interface at
         * once so each stage setter can return this. Each parameter gets a stage setter and an
         * ordinary setX setter. The last stage setter returns a new build class wrapping this
         * builder.
         */
        public JavacNode makeBuilderClass(JavacNode builderInterface, JavacNode buildClass) {
            com.sun.tools.javac.util.List<JCTypeParameter> tps = generateBuilderTypeParameters();
            // Adds one super-interface per parameter, named like the setter interfaces by the
            // upper-cased parameter name and given the same builder type parameters.
            JCExpression[] superInterfaces = new JCExpression[this.namesOfParameters.size()];
            for (int i = 0; i < this.namesOfParameters.size(); i++) {
                String[] typeNames = {"BC", builderInterface.getName(), this.namesOfParameters.get(i).toString().toUpperCase()};
                superInterfaces[i] = qualifiedTypeReference(typeNames, tps);
            }
            JCModifiers mods = this.maker.Modifiers(Flags.STATIC | Flags.PUBLIC);
            JCClassDecl builder = this.maker.ClassDef(mods, this.tdParent.toName(this.builderClassName), JavacHandlerUtil.copyTypeParams(this.annotationNode, tps), null,
                    com.sun.tools.javac.util.List.from(superInterfaces), com.sun.tools.javac.util.List.nil());
            JavacNode builderClass = JavacHandlerUtil.injectType(builderInterface.up(), builder);
            // fieldNodes is in parameter order, which the loop below relies on to pick each
            // setter's next stage.
            List<JavacNode> fieldNodes = addFieldsToBuilder(builderClass);
            // Instance methods need the receiver stored in the builder, through a _target_ field
            // and its constructors.
            if (this.isOnNonStaticMethod)
                makeConstructorsForNonStaticMethod(builderClass);
            int maxSetterMethodNameLength = maxSetterMethodNameLength();
            for (int j = 0; j < fieldNodes.size(); j++) {
                JavacNode fieldNode = fieldNodes.get(j);
                JCVariableDecl field = (JCVariableDecl) fieldNode.get();
                // Only the last parameter's setter moves to the build stage; every other setter
                // returns the interface named after the next parameter.
                if (j == fieldNodes.size() - 1) {
                    String[] typeNames = {"BC", builderInterface.getName(), this.buildMethodName.toUpperCase()};
                    JCExpression setterMethodReturnType = qualifiedTypeReference(typeNames, tps);
                    Name setterMethodName = this.tdParent.toName(formatSetterMethodName(fieldNode.getName(), maxSetterMethodNameLength));
                    makeLastSetterMethod(builderClass, setterMethodReturnType, setterMethodName, field, buildClass);
                } else {
                    String[] typeNames = {"BC", builderInterface.getName(), fieldNodes.get(j + 1).getName().toUpperCase()};
                    JCExpression setterMethodReturnType = qualifiedTypeReference(typeNames, tps);
                    Name setterMethodName = this.tdParent.toName(formatSetterMethodName(fieldNode.getName(), maxSetterMethodNameLength));
                    makeSetterMethod(builderClass, setterMethodReturnType, setterMethodName, field);
                }
                // Each field also gets a conventional setter generated by HandleSetter, for
                // example setAge for age.
                String setMethodName = "set" + HandleBuilderCall.capital(fieldNode.getName());
                JCMethodDecl md = HandleSetter.createSetter(Flags.PUBLIC, false, fieldNode, this.maker, setMethodName, null, null, false, this.annotationNode,
                        com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.nil());
                JavacHandlerUtil.injectMethod(builderClass, md);
            }
            JavacHandlerUtil.recursiveSetGeneratedBy((JCTree) builderClass.get(), this.annotationNode);
            return builderClass;
        }

        /**
         * Adds the entry method to the annotated type. With no parameters, it returns a new
         * builder directly, typed as the builder class. Otherwise it is typed as the first setter
         * interface, so callers must start with the first parameter; for instance methods it
         * passes this to the builder's private target constructor.
         */
        public void makeBuilderMethod(JavacNode builderClass) {
            JCClassDecl td = (JCClassDecl) builderClass.get();
            JCBlock body;
            JCExpression resType;
            if (this.namesOfParameters.isEmpty()) {
                // builderClass.up() is BC, so the reference resolves to the builder class inside
                // BC with its type parameters.
                resType = JavacHandlerUtil.namePlusTypeParamsToTypeReference(this.maker, builderClass.up(), td.name, false, td.typarams);
                JCNewClass newClass = this.maker.NewClass(null, com.sun.tools.javac.util.List.nil(), resType,
                        com.sun.tools.javac.util.List.nil(), null);
                JCReturn ret = this.maker.Return((JCExpression) newClass);
                body = this.maker.Block(0L, com.sun.tools.javac.util.List.of((JCStatement) ret));
            } else {
                // The declared type uses the builder class's type parameters, which for instance
                // methods include the enclosing class's.
                resType = qualifiedTypeReference(new String[]{"BC", this.builderClassName + "Interfaces", this.namesOfParameters.get(0).toString().toUpperCase()}, td.typarams);
                com.sun.tools.javac.util.List<JCExpression> args;
                if (this.isOnNonStaticMethod) {
                    args = com.sun.tools.javac.util.List.of(this.maker.Ident(this.tdParent.toName("this")));
                } else {
                    args = com.sun.tools.javac.util.List.nil();
                }
                JCExpression newClassType = qualifiedTypeReference(new String[]{"BC", td.name.toString()}, td.typarams);
                JCNewClass newClass = this.maker.NewClass(null, com.sun.tools.javac.util.List.nil(), newClassType, args, null);
                JCReturn ret = this.maker.Return((JCExpression) newClass);
                body = this.maker.Block(0L, com.sun.tools.javac.util.List.of((JCStatement) ret));
            }
            // Static except for instance-method targets, where the method must be non-static so it
            // can pass this.
            JCModifiers mods = this.maker.Modifiers(Flags.PUBLIC | (this.isOnNonStaticMethod ? 0 : Flags.STATIC));
            // Only the target's own type parameters are declared here; for a class target these
            // are the class's type parameters, making the static method generic.
            com.sun.tools.javac.util.List<JCTypeParameter> tps = JavacHandlerUtil.copyTypeParams(this.annotationNode, this.typeParams);
            JCMethodDecl md = this.maker.MethodDef(mods, this.tdParent.toName(this.builderMethodName), resType, tps,
                    com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.nil(), body, null);
            JavacHandlerUtil.recursiveSetGeneratedBy((JCTree) md, this.annotationNode);
            JavacHandlerUtil.injectMethod(this.tdParent, md);
        }

        /**
         * Adds an overload that takes a filled builder named builder and performs the real call
         * through generateBuildMethodBody. It is named after the annotated method, or for classes
         * and constructors after the trimmed build method name, so _build_ gives build(BC.Builder
         * builder). It declares the target's return type and thrown exceptions.
         */
        public void makeBuilderMethodWithBuilderParameter(JavacNode builderClass) {
            JCClassDecl td = (JCClassDecl) builderClass.get();
            String[] typeNames = {"BC", td.name.toString()};
            JCModifiers mods = this.maker.Modifiers(Flags.PARAMETER | Flags.FINAL);
            JCExpression type = qualifiedTypeReference(typeNames, td.typarams);
            Name name = this.tdParent.toName("builder");
            JCVariableDecl arg = this.maker.VarDef(mods, name, type, null);
            JCModifiers methodMods = this.maker.Modifiers(Flags.PUBLIC | (this.isOnNonStaticMethod ? 0 : Flags.STATIC));
            Name mname = (this.methodName == null) ? this.tdParent.toName(HandleBuilderCall.trimUnderscores(this.buildMethodName)) : this.methodName;
            JCExpression resType = JavacHandlerUtil.cloneType(this.maker, this.returnType, this.annotationNode);
            com.sun.tools.javac.util.List<JCTypeParameter> tps = JavacHandlerUtil.copyTypeParams(this.annotationNode, this.typeParams);
            // A null receiver makes an instance-method call go through this, the object the
            // overload is invoked on, instead of a stored target.
            JCBlock body = this.maker.Block(0L, com.sun.tools.javac.util.List.of(generateBuildMethodBody(builderClass, null)));
            JCMethodDecl md = this.maker.MethodDef(methodMods, mname, resType, tps, com.sun.tools.javac.util.List.of(arg),
                    this.thrownExceptions, body, null);
            JavacHandlerUtil.recursiveSetGeneratedBy((JCTree) md, this.annotationNode);
            JavacHandlerUtil.injectMethod(this.tdParent, md);
        }

        /**
         * Returns the builder fields in parameter order. A field of the same name already declared
         * in the builder class is reused; otherwise a private field with a copied parameter type
         * is injected. Parameters are visited last to first and the list is reversed at the end,
         * so the returned order matches namesOfParameters.
         */
        private List<JavacNode> addFieldsToBuilder(JavacNode builderClass) {
            int len = this.namesOfParameters.size();
            // Snapshot of the fields present before the loop; fields injected during the loop are
            // not added to it.
            List<JavacNode> existing = new ArrayList<JavacNode>();
            for (JavacNode child : builderClass.down()) {
                if (child.getKind() == AST.Kind.FIELD)
                    existing.add(child);
            }
            List<JavacNode> out = new ArrayList<JavacNode>();
            for (int i = len - 1; i >= 0; i--) {
                Name name = this.namesOfParameters.get(i);
                boolean found = false;
                for (JavacNode exists : existing) {
                    Name n = ((JCVariableDecl) exists.get()).name;
                    if (n.equals(name)) {
                        out.add(exists);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    JCModifiers mods = this.maker.Modifiers(Flags.PRIVATE);
                    JCVariableDecl newField = this.maker.VarDef(mods, name, JavacHandlerUtil.cloneType(this.maker, this.typesOfParameters.get(i), this.annotationNode), null);
                    out.add(JavacHandlerUtil.injectField(builderClass, newField));
                }
            }
            Collections.reverse(out);
            return out;
        }

        /**
         * Stores the receiver in a private _target_ field typed as the enclosing class with its
         * type parameters. Adds a public no-argument constructor and a private constructor that
         * sets _target_; the builder method's new BC.Builder(this) uses the private one.
         */
        private void makeConstructorsForNonStaticMethod(JavacNode builderClass) {
            JCClassDecl td = (JCClassDecl) this.tdParent.get();
            JCExpression tr = JavacHandlerUtil.namePlusTypeParamsToTypeReference(this.maker, null, td.name, false, td.typarams);
            JCVariableDecl targetField = this.maker.VarDef(this.maker.Modifiers(Flags.PRIVATE), this.tdParent.toName("_target_"), tr, null);
            JavacNode field = JavacHandlerUtil.injectField(builderClass, targetField);
            JCMethodDecl cd = HandleConstructor.createConstructor(AccessLevel.PUBLIC,
                    com.sun.tools.javac.util.List.nil(), builderClass,
                    com.sun.tools.javac.util.List.nil(), false, this.annotationNode);
            if (cd != null) {
                JavacHandlerUtil.injectMethod(builderClass, cd);
            }
            cd = HandleConstructor.createConstructor(AccessLevel.PRIVATE,
                    com.sun.tools.javac.util.List.nil(), builderClass,
                    com.sun.tools.javac.util.List.of(field), false, this.annotationNode);
            if (cd != null) {
                JavacHandlerUtil.injectMethod(builderClass, cd);
            }
        }

        /**
         * Declares a setter interface inside the interface holder, with its own copy of the
         * builder type parameters.
         */
        private JavacNode makeSetterInterface(JavacNode builderInterface, Name setterInterfaceName, com.sun.tools.javac.util.List<JCTypeParameter> setterInterfaceTypeParams) {
            JCModifiers mods = this.maker.Modifiers(Flags.PUBLIC | Flags.INTERFACE);
            com.sun.tools.javac.util.List<JCTypeParameter> tps = JavacHandlerUtil.copyTypeParams(this.annotationNode, setterInterfaceTypeParams);
            JCClassDecl setterInterface = this.maker.ClassDef(mods, setterInterfaceName, tps, null,
                    com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.nil());
            JavacNode node = JavacHandlerUtil.injectType(builderInterface, setterInterface);
            return node;
        }

        /**
         * Implements a middle stage: assigns the argument to the same-named field and returns
         * this, which matches the next-stage return type because the builder class implements
         * every setter interface.
         */
        private void makeSetterMethod(JavacNode builderClass, JCExpression setterMethodReturnType, Name setterMethodName, JCVariableDecl field) {
            JCExpression me = this.maker.Ident(this.tdParent.toName("this"));
            JCFieldAccess lhs = this.maker.Select(me, field.name);
            JCAssign assign = this.maker.Assign((JCExpression) lhs, this.maker.Ident(field.name));
            JCReturn returnStatement = this.maker.Return((JCExpression) this.maker.Ident(this.tdParent.toName("this")));
            JCBlock body = this.maker.Block(0L, com.sun.tools.javac.util.List.of(this.maker.Exec((JCExpression) assign), (JCStatement) returnStatement));
            JCMethodDecl md = generateSetterMethodPrototype(setterMethodReturnType, setterMethodName, field);
            md.body = body;
            JavacHandlerUtil.injectMethod(builderClass, md);
        }

        /**
         * Implements the last stage: assigns the argument, then returns new BC.<build
         * class>(this), which hands the complete builder to the build class's private constructor.
         */
        private void makeLastSetterMethod(JavacNode builderClass, JCExpression setterMethodReturnType, Name setterMethodName, JCVariableDecl field, JavacNode buildClass) {
            JCExpression me = this.maker.Ident(this.tdParent.toName("this"));
            JCFieldAccess lhs = this.maker.Select(me, field.name);
            JCAssign assign = this.maker.Assign((JCExpression) lhs, this.maker.Ident(field.name));
            JCClassDecl td = (JCClassDecl) buildClass.get();
            JCExpression clazz = qualifiedTypeReference(new String[]{"BC", buildClass.getName()}, td.typarams);
            JCIdent arg = this.maker.Ident(this.tdParent.toName("this"));
            JCNewClass newClass = this.maker.NewClass(null, com.sun.tools.javac.util.List.nil(), clazz,
                    com.sun.tools.javac.util.List.of((JCExpression) arg), null);
            JCReturn returnStatement = this.maker.Return((JCExpression) newClass);
            JCBlock body = this.maker.Block(0L, com.sun.tools.javac.util.List.of(this.maker.Exec((JCExpression) assign), (JCStatement) returnStatement));
            JCMethodDecl md = generateSetterMethodPrototype(setterMethodReturnType, setterMethodName, field);
            md.body = body;
            JavacHandlerUtil.injectMethod(builderClass, md);
        }

        /**
         * Adds the concrete build method to the build class; the receiver path builder._target_
         * means the builder field, then that builder's stored target.
         */
        private void makeBuildMethod(JavacNode typeNode) {
            JCMethodDecl md = generateBuildMethodPrototype();
            JCStatement statement = generateBuildMethodBody(typeNode, "builder._target_");
            md.body = this.maker.Block(0L, com.sun.tools.javac.util.List.of(statement));
            JavacHandlerUtil.injectMethod(typeNode, md);
        }

        /**
         * Produces the single statement that makes the target call, with arguments builder.<name>
         * for each parameter in order; the name builder matches both the build class's field and
         * the overload's parameter. Classes and constructors become return new ReturnType(args).
         * Methods become obj.method(args) with explicit type arguments; a void method produces an
         * expression statement instead of a return.
         */
        private JCStatement generateBuildMethodBody(JavacNode typeNode, String buildMethodReceiver) {
            ListBuffer<JCExpression> args = new ListBuffer<JCExpression>();
            for (Name fieldName : this.namesOfParameters)
                args.append(JavacHandlerUtil.chainDots(this.tdParent, "builder", fieldName.toString()));
            if (this.methodName == null) {
                JCExpression type = JavacHandlerUtil.cloneType(this.maker, this.returnType, this.annotationNode);
                JCNewClass newClass = this.maker.NewClass(null, com.sun.tools.javac.util.List.nil(), type, args.toList(), null);
                return (JCStatement) this.maker.Return((JCExpression) newClass);
            }
            int startIndex;
            JCExpression obj;
            // For an instance method, the receiver is this, or else the dotted receiver path
            // resolved from typeNode when one is given.
            if (this.isOnNonStaticMethod) {
                if (buildMethodReceiver == null || "".equals(buildMethodReceiver)) {
                    obj = this.maker.Ident(this.tdParent.toName("this"));
                } else {
                    obj = JavacHandlerUtil.chainDotsString(typeNode, buildMethodReceiver);
                }
                // The enclosing type's parameters come first; only the method's own are passed explicitly.
                JCClassDecl td = (JCClassDecl) this.tdParent.get();
                startIndex = (td.typarams == null) ? 0 : td.typarams.size();
            } else {
                // A static method is called through the enclosing class name.
                obj = this.maker.Ident(((JCClassDecl) this.tdParent.get()).name);
                startIndex = 0;
            }
            // Example: for an instance method <U> void m(U u) in Box<T>, typeNode's type
            // parameters are T, U; skipping one leaves U, giving obj.<U>m(builder.u).
            ListBuffer<JCExpression> tpNames = new ListBuffer<JCExpression>();
            com.sun.tools.javac.util.List<JCTypeParameter> tps = ((JCClassDecl) typeNode.get()).typarams;
            for (int i = startIndex; i < tps.size(); i++)
                tpNames.append(this.maker.Ident(tps.get(i).name));
            JCExpression fn = this.maker.Select(obj, this.methodName);
            JCMethodInvocation invoke = this.maker.Apply(tpNames
                    .toList(), fn, args
                    .toList());
            // Only a primitive type tree tagged void counts as void; any other return type
            // produces a return statement.
            if (this.returnType instanceof JCPrimitiveTypeTree && Javac.CTC_VOID.equals(JavacTreeMaker.TypeTag.typeTag(this.returnType))) {
                return (JCStatement) this.maker.Exec((JCExpression) invoke);
            }
            return (JCStatement) this.maker.Return((JCExpression) invoke);
        }

        /**
         * Builds unattached private field declarations in parameter order, each with a copied
         * parameter type.
         */
        private List<JCVariableDecl> generateFields() {
            int len = this.namesOfParameters.size();
            List<JCVariableDecl> out = new ArrayList<JCVariableDecl>();
            for (int i = 0; i < len; i++) {
                Name name = this.namesOfParameters.get(i);
                JCExpression type = JavacHandlerUtil.cloneType(this.maker, this.typesOfParameters.get(i), this.annotationNode);
                JCModifiers mods = this.maker.Modifiers(Flags.PRIVATE);
                JCVariableDecl newField = this.maker.VarDef(mods, name, type, null);
                out.add(newField);
            }
            return out;
        }

        /**
         * Type parameters for every builder type: the target's own, preceded by the enclosing
         * class's for instance methods, because the builder then also holds an instance of that
         * class.
         */
        private com.sun.tools.javac.util.List<JCTypeParameter> generateBuilderTypeParameters() {
            if (this.isOnNonStaticMethod) {
                JCClassDecl decl = (JCClassDecl) this.tdParent.get();
                return merge(decl.typarams, this.typeParams);
            }
            return this.typeParams;
        }

        /**
         * Builds a public method with one final parameter, named and typed like the field, and no
         * body; callers either inject it into an interface unchanged or give it a body first.
         */
        private JCMethodDecl generateSetterMethodPrototype(JCExpression setterMethodReturnType, Name setterMethodName, JCVariableDecl field) {
            JCModifiers mods = this.maker.Modifiers(Flags.PUBLIC);
            JCVariableDecl param = this.maker.VarDef(this.maker.Modifiers(Flags.PARAMETER | Flags.FINAL), field.name, field.vartype, null);
            JCMethodDecl md = this.maker.MethodDef(mods, setterMethodName, setterMethodReturnType,
                    com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.of(param),
                    com.sun.tools.javac.util.List.nil(), null, null);
            return md;
        }

        /**
         * Declares the build interface, named by the upper-cased build method name (for example,
         * _BUILD_ for _build_), with its own copy of the builder type parameters.
         */
        private JavacNode makeBuildInterface(JavacNode builderInterface, com.sun.tools.javac.util.List<JCTypeParameter> typeParams) {
            JCModifiers mods = this.maker.Modifiers(Flags.PUBLIC | Flags.INTERFACE);
            Name name = this.tdParent.toName(this.buildMethodName.toUpperCase());
            com.sun.tools.javac.util.List<JCTypeParameter> tps = JavacHandlerUtil.copyTypeParams(this.annotationNode, typeParams);
            JCClassDecl buildInterface = this.maker.ClassDef(mods, name, tps, null,
                    com.sun.tools.javac.util.List.nil(), com.sun.tools.javac.util.List.nil());
            JavacNode typeNode = JavacHandlerUtil.injectType(builderInterface, buildInterface);
            return typeNode;
        }

        /**
         * Creates a public method with the target's return type and thrown exceptions and no body;
         * makeBuildMethod gives it a body, while the interface keeps it abstract.
         */
        private JCMethodDecl generateBuildMethodPrototype() {
            JCModifiers mods = this.maker.Modifiers(Flags.PUBLIC);
            Name name = this.tdParent.toName(this.buildMethodName);
            JCExpression retType = JavacHandlerUtil.cloneType(this.maker, this.returnType, this.annotationNode);
            JCMethodDecl out = this.maker.MethodDef(mods, name, retType, com.sun.tools.javac.util.List.nil(),
                    com.sun.tools.javac.util.List.nil(), this.thrownExceptions, null, null);
            return out;
        }

        /**
         * Computes the common setter name length: the longest parameter name plus 3, rounded up to
         * a multiple of 4, minus 1. For names a and value: 5 + 3 = 8, already a multiple of 4, so
         * 7. For id alone: 2 + 3 = 5, rounded up to 8, so 7. The result is always at least the
         * longest name plus 2, so every padded name ends in at least one underscore.
         */
        private int maxSetterMethodNameLength() {
            int maxLength = 0;
            for (Name name : this.namesOfParameters) {
                if (name.length() > maxLength)
                    maxLength = name.length();
            }
            maxLength += 3;
            if (maxLength % 4 != 0)
                maxLength += 4 - maxLength % 4;
            return maxLength - 1;
        }

        /**
         * Builds the dotted name from the parts and, if type parameters are given, applies their
         * names as type arguments, for example BC.Builder<T>.
         */
        private JCExpression qualifiedTypeReference(String[] typeNames, com.sun.tools.javac.util.List<JCTypeParameter> params) {
            JCExpression type = JavacHandlerUtil.chainDots(this.tdParent, typeNames);
            if (params.isEmpty()) {
                return type;
            }
            return this.maker.TypeApply(type, toTypeParameterNames(this.maker, params));
        }

        /**
         * Concatenates a then b in order, without removing duplicates.
         */
        private static com.sun.tools.javac.util.List<JCTypeParameter> merge(com.sun.tools.javac.util.List<JCTypeParameter> a, com.sun.tools.javac.util.List<JCTypeParameter> b) {
            ListBuffer<JCTypeParameter> out = new ListBuffer<JCTypeParameter>();
            out.addAll(a);
            out.addAll(b);
            return out.toList();
        }

        /**
         * Puts one underscore before the name and pads with underscores to length characters; with
         * length 7, name becomes _name__ and age becomes _age___. A name of length minus 1
         * characters or longer gets no trailing underscores.
         */
        private static String formatSetterMethodName(String name, int length) {
            StringBuilder sb = new StringBuilder();
            sb.append("_").append(name);
            for (int i = 0; i < length - name.length() - 1; i++)
                sb.append("_");
            return sb.toString();
        }

        /**
         * Turns declared type parameters into plain identifiers, in the same order, for use as
         * type arguments.
         */
        private static com.sun.tools.javac.util.List<JCExpression> toTypeParameterNames(JavacTreeMaker maker, com.sun.tools.javac.util.List<JCTypeParameter> tps) {
            JCExpression[] names = new JCExpression[tps.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = maker.Ident(tps.get(i).name);
            return com.sun.tools.javac.util.List.from(names);
        }

        /**
         * Upper-cases a name into a new Name from the annotated class's name table; used to name
         * the setter interfaces.
         */
        private Name toUpperCase(Name name) {
            return this.tdParent.toName(name.toString().toUpperCase());
        }
    }

    /**
     * Upper-cases only the first character; null yields null, and an empty string makes
     * substring(0, 1) throw StringIndexOutOfBoundsException.
     */
    public static String capital(String s) {
        if (s == null)
            return null;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Strips leading and trailing underscores, so _invoke_ becomes invoke. A string made only of
     * underscores comes back unchanged, because neither scan finds a non-underscore and the
     * indexes keep their initial 0 and length; an empty string returns empty.
     */
    public static String trimUnderscores(String s) {
        if (s == null)
            return null;
        int beginIndex = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '_') {
                beginIndex = i;
                break;
            }
        }
        int endIndex = s.length();
        for (int j = s.length() - 1; j >= 0; j--) {
            char c = s.charAt(j);
            if (c != '_') {
                endIndex = j + 1;
                break;
            }
        }
        return s.substring(beginIndex, endIndex);
    }
}
