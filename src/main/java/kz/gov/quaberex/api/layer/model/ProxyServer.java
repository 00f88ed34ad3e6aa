/*
 * Proxy settings parsed from a JSON string and written back by toJson under the same seven keys,
 * so values read by the constructor survive a round trip. Missing keys take the org.json opt
 * defaults: empty strings, port 0 and useAuth false.
 */
package kz.gov.quaberex.api.layer.model;

import org.json.JSONObject;

/**
 * Настройки прокси-сервера, хранятся в settings.json как JSON-объект.
 */
public class ProxyServer {

    private String type;
    private String host;
    private int port;
    private String nonproxy;
    private boolean useAuth;
    private String username;
    private String password;

    /**
     * Throws if the text is not a JSON object; Settings passes the text of the nested "proxy"
     * object and catches that failure.
     */
    public ProxyServer(String json) {
        JSONObject o = new JSONObject(json);
        type = o.optString("type");
        host = o.optString("host");
        port = o.optInt("port");
        nonproxy = o.optString("nonproxy");
        useAuth = o.optBoolean("useAuth");
        username = o.optString("username");
        password = o.optString("password");
    }

    /**
     * Package-private so Settings can embed it in its own JSON. A field set to null through a
     * setter makes put drop that key, and the constructor then reads it back as "".
     */
    JSONObject toJson() {
        return new JSONObject().put("type", type).put("host", host).put("port", port)
                .put("nonproxy", nonproxy).put("useAuth", useAuth)
                .put("username", username).put("password", password);
    }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getHost() { return host; }

    public void setHost(String host) { this.host = host; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }

    public String getNonproxy() { return nonproxy; }

    public void setNonproxy(String nonproxy) { this.nonproxy = nonproxy; }

    public boolean isUseAuth() { return useAuth; }

    public void setUseAuth(boolean useAuth) { this.useAuth = useAuth; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }
}
