/*
 * Adapts a BeansServiceDescriptor to the service-handle contract. The descriptor's initialize()
 * creates a JtmaxService instance, and that instance's own initialize() prepares it. When the
 * descriptor's create-per-invoke flag is off, one instance is built in initialize() and reused.
 * When it is on, service() builds a fresh instance for each request.
 */
package tmax.jtmax.engine;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.webt.WebtException;

public class JtmaxBeansService implements JtmaxServiceHandle {
    private BeansServiceDescriptor desc;
    private JtmaxService service;

    public JtmaxBeansService(BeansServiceDescriptor desc) {
        this.desc = desc;
    }

    public void initialize() throws Exception {
        // In per-invoke mode nothing is built here; service() creates an instance for each
        // request.
        if (this.desc.isCreatePerInvoke()) {
            return;
        }

        this.service = this.initService();
    }

    public void destroy() throws Exception {
        if (this.service != null) {
            // Only the instance held in the field is destroyed. In per-invoke mode that is the
            // last one service() created.
            this.service.destroy();
        } else {
            return;
        }
    }

    public BufferAccess service(BufferAccess request) throws WebtException {
        JtmaxService service;
        // shared instance unless a new one is created per invocation
        if (!this.desc.isCreatePerInvoke() && this.service != null) {
            service = this.service;
        } else {
            // Also covers shared mode when initialize() was never called, so the first request
            // builds the instance lazily.
            this.service = service = this.initService();
        }

        return service.service(request);
    }

    private JtmaxService initService() throws WebtException {
        // Both failure points, creation and initialisation, surface as TPENOREADY; only their
        // messages differ.
        JtmaxService service = this.createServiceInstance();

        try {
            service.initialize();
            return service;
        } catch (Exception e) {
            throw new WebtException(ServiceException.TPENOREADY, "failed to initialize service", e);
        }
    }

    private JtmaxService createServiceInstance() throws WebtException {
        try {
            return this.desc.initialize();
        } catch (Exception e) {
            throw new WebtException(ServiceException.TPENOREADY, "failed to instantiate service instance", e);
        }
    }

    public String configuration() {
        return this.desc.configuration();
    }
}
