/*
 * Adds a String configuration accessor to the JtmaxService contract.
 */
package tmax.jtmax.engine;

import tmax.jtmax.JtmaxService;

public interface JtmaxServiceHandle extends JtmaxService {
    String configuration();
}
