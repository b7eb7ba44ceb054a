/*
 * Keeps a name-to-descriptor registry of inbound services and builds a runnable handle from a
 * descriptor on lookup. Descriptors are either bean or EJB descriptors, and the map keeps them in
 * registration order for the configuration dump in toString.
 */
package tmax.jtmax.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.webt.WebtException;

public class JeusServices {
    /**
     * The raw map holds both descriptor types. Adding a second descriptor under the same name
     * replaces the first but keeps the name's original position in the order.
     */
    private Map infoMap = new LinkedHashMap();

    public JeusServices() {
    }

    public void addService(EJBServiceDescriptor serviceDesc) {
        this.infoMap.put(serviceDesc.getServiceName(), serviceDesc);
    }

    public void addService(BeansServiceDescriptor serviceDesc) {
        this.infoMap.put(serviceDesc.getServiceName(), serviceDesc);
    }

    public JtmaxService getService(String serviceName) throws WebtException {
        Object serviceDesc = this.infoMap.get(serviceName);
        if (serviceDesc == null) {
            // An unknown name is reported as TPENOENT, not as a null return.
            throw new WebtException(ServiceException.TPENOENT, "Cannot find service : " + serviceName);
        } else {
            // Each lookup builds a fresh handle and does not cache it. Any value that is not a
            // BeansServiceDescriptor is treated as an EJB descriptor.
            return serviceDesc instanceof BeansServiceDescriptor ? new JtmaxBeansService((BeansServiceDescriptor)serviceDesc) : new JtmaxEJBService((EJBServiceDescriptor)serviceDesc);
        }
    }

    public String toString() {
        StringBuffer print = new StringBuffer();
        print.append("\n\t>>>>> Tuxedo Inboud Service(s) <<<<<\n");
        // The values are copied to an array in insertion order, so the dump lists services in the
        // order they were added.
        Object[] descs = this.infoMap.values().toArray(new Object[this.infoMap.size()]);

        for(int i = 0; i < descs.length; ++i) {
            print.append('\t');
            if (descs[i] instanceof BeansServiceDescriptor) {
                print.append(((BeansServiceDescriptor)descs[i]).configuration());
            } else {
                print.append(((EJBServiceDescriptor)descs[i]).configuration());
            }

            print.append('\n');
        }

        return print.toString();
    }
}
