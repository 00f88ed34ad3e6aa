/* Stand-in for the NCALayer core's ModuleService: a module answering JSON requests passed on by the host. */
package kz.gov.quaberex.osgi.layer.api;

public interface ModuleService {
    String process(String jsonRequest, String jsonAddInfo);
}
