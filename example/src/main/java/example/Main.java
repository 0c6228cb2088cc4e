/*
 * Shows @BuilderCall on a class, a generic constructor, a static method and an instance method.
 * main builds or invokes each one through its generated step chain, setting every value in
 * declaration order before _build_ or _invoke_, and prints the results.
 */
package example;

import lombok.experimental.BuilderCall;

public class Main {

    @BuilderCall
    static class Point {
        private final int x;
        private final String label;
    }

    static class Pair<T> {
        private final T left;
        private final T right;

        @BuilderCall
        Pair(T left, T right) {
            this.left = left;
            this.right = right;
        }
    }

    static class Calc {
        private final int base;

        Calc(int base) {
            this.base = base;
        }

        @BuilderCall
        static int add(int a, int b) {
            return a + b;
        }

        @BuilderCall
        int scale(int factor, int offset) {
            return factor * this.base + offset;
        }
    }

    public static void main(String[] args) {
        Point point = Point.builder()._x_____(3)._label_("p")._build_();
        System.out.println("type: Point x=" + point.x + " label=" + point.label);
        Pair<String> pair = Pair.<String>builder()._left__("a")._right_("b")._build_();
        System.out.println("constructor: Pair " + pair.left + "," + pair.right);
        System.out.println("static method: add(2, 5) = " + Calc.addInvoker()._a_(2)._b_(5)._invoke_());
        // scale reads the receiver's base, so new Calc(10) with factor 3 and offset 4 prints 3 *
        // 10 + 4 = 34.
        System.out.println("instance method: new Calc(10).scale(3, 4) = " + new Calc(10).scaleInvoker()._factor____(3)._offset____(4)._invoke_());
    }
}
