/*
 * Provides a JAX-WS service client for the i-Parapheur SOAP service, handing out typed
 * InterfaceParapheur proxies for its SOAP 1.1 port without MTOM. A static block computes the
 * default WSDL location once, when the class loads. The no-argument constructor uses that location
 * with the fixed service name, while the other constructor lets callers supply both.
 */
package org.evvanor.spring_ws.iparapheur._1;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "InterfaceParapheurServiceNoMTOM", 
                  targetNamespace = "http://www.evvanor.org/spring-ws/iparapheur/1.0", 
                  wsdlLocation = "file:./iparapheur.wsdl")
public class InterfaceParapheurServiceNoMTOM extends Service {

    private final static URL INTERFACEPARAPHEURSERVICENOMTOM_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(InterfaceParapheurServiceNoMTOM.class.getName());

    static {
        // If building the URL throws, url stays null, so the default location field ends up null
        // and the no-argument constructor passes null on to Service.
        URL url = null;
        try {
            // WSDL path resolved relative to this class's location
            URL baseUrl = InterfaceParapheurServiceNoMTOM.class.getResource(".");
            url = new URL(baseUrl, "file:./iparapheur.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'file:./iparapheur.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        INTERFACEPARAPHEURSERVICENOMTOM_WSDL_LOCATION = url;
    }

    public InterfaceParapheurServiceNoMTOM(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public InterfaceParapheurServiceNoMTOM() {
        // The QName must match the service name and namespace declared in the WSDL, or Service
        // construction cannot find the service.
        super(INTERFACEPARAPHEURSERVICENOMTOM_WSDL_LOCATION,
                new QName("http://www.evvanor.org/spring-ws/iparapheur/1.0", "InterfaceParapheurServiceNoMTOM"));
    }
    

    /**
     * 
     * @return
     *     returns InterfaceParapheur
     */
    @WebEndpoint(name = "InterfaceParapheurSoap11NoMtom")
    public InterfaceParapheur getInterfaceParapheurSoap11NoMtom() {
        // Returns a proxy for the InterfaceParapheurSoap11NoMtom port; this port QName must match
        // a port of the service in the WSDL.
        return super.getPort(new QName("http://www.evvanor.org/spring-ws/iparapheur/1.0",
                "InterfaceParapheurSoap11NoMtom"), InterfaceParapheur.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns InterfaceParapheur
     */
    @WebEndpoint(name = "InterfaceParapheurSoap11NoMtom")
    public InterfaceParapheur getInterfaceParapheurSoap11NoMtom(WebServiceFeature... features) {
        // Uses the same port as the no-argument variant, with the given features, such as MTOM or
        // addressing, applied to the returned proxy.
        return super.getPort(new QName("http://www.evvanor.org/spring-ws/iparapheur/1.0",
                "InterfaceParapheurSoap11NoMtom"), InterfaceParapheur.class, features);
    }

}
