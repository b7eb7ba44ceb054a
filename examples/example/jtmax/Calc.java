package example.jtmax;

/** The business interface of CalcBean, as its EJBObject exposes it. */
public interface Calc {

	int add(int a, int b);
}
