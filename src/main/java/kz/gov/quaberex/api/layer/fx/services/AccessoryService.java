/*
 * Answers JSON requests for the accessory module by switching on the request's "method" field. It
 * lists every installed bundle with its version, lists the "module" property of each registered
 * ModuleService, or passes a bundle install request and the caller's origin to
 * NCALayerServiceImpl. Any exception raised while handling a request is logged with the raw
 * request and becomes a success=false reply. The getBundles reply is a bare name-to-version map,
 * while the other replies carry a "success" key.
 */
package kz.gov.quaberex.api.layer.fx.services;

import org.json.JSONArray;
import org.json.JSONObject;

import kz.gov.quaberex.api.layer.fx.NCALayerServiceImpl;
import kz.gov.quaberex.api.layer.service.BundleLog;
import kz.gov.quaberex.osgi.layer.api.ModuleService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Модуль kz.gov.quaberex.ncalayerservices.accessory: сведения о бандлах и модулях, установка модуля по запросу.
 */
public class AccessoryService implements ModuleService {

    private final NCALayerServiceImpl ncaLayerService;
    private final BundleContext context;

    public AccessoryService(NCALayerServiceImpl ncaLayerService, BundleContext context) {
        this.ncaLayerService = ncaLayerService;
        this.context = context;
    }

    @Override
    public String process(String jsonRequest, String jsonAddInfo) {
        try {
            // optString yields "" when "method" is absent, so the switch falls to UNKNOWN_METHOD
            // instead of failing on a null switch value.
            JSONObject request = new JSONObject(jsonRequest);
            String method = request.optString("method");
            switch (method) {
                case "getBundles": {
                    JSONObject bundles = new JSONObject();
                    for (Bundle bundle : context.getBundles())
                        bundles.put(bundle.getSymbolicName(), bundle.getVersion().toString());
                    return bundles.toString();
                }
                case "getServices": {
                    JSONArray services = new JSONArray();
                    // A null filter matches every service registered under the ModuleService class
                    // name; the call returns null when there are none, so the reply is then
                    // {"services":[]}.
                    ServiceReference<?>[] refs = context.getAllServiceReferences(ModuleService.class.getName(), null);
                    if (refs != null)
                        for (ServiceReference<?> ref : refs)
                            services.put(ref.getProperty("module"));
                    return new JSONObject().put("services", services).toString();
                }
                case "installBundle": {
                    // Without add info the origin is "", and it is also "" when the add info has
                    // no "origin" field.
                    String origin = jsonAddInfo == null ? "" : new JSONObject(jsonAddInfo).optString("origin");
                    // getString throws when "symname" is missing, which ends in REQUEST_FAILED.
                    boolean taken = ncaLayerService.installBundleRequest(request.getString("symname"), origin);
                    // "success" is true whatever installBundleRequest returned; its boolean goes
                    // under "result".
                    return new JSONObject().put("success", true).put("result", taken).toString();
                }
                default:
                    return error("UNKNOWN_METHOD");
            }
        } catch (Exception e) {
            BundleLog.LOG.error("Accessory request failed: " + jsonRequest, e);
            return error("REQUEST_FAILED");
        }
    }

    /**
     * Builds {"success":false,"errorCode":code}, the shape shared by both failure paths.
     */
    private String error(String errorCode) {
        return new JSONObject().put("success", false).put("errorCode", errorCode).toString();
    }
}
