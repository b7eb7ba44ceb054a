package example.jtmax;

/** The plain object behind JtmaxHost's EJB service ADD (export name "calc"). */
public class CalcBean implements Calc {

	public int add(int a, int b) {
		return a + b;
	}
}
