/*
 * Holds a presign reply parsed by Gson: the HTTP method and URL for an upload, plus a nested
 * Fields object holding the form fields. Each field is bound by its @SerializedName key, so the
 * JSON names, not the Java names, decide what gets filled. @Expose only matters when the Gson
 * instance is built to require it. Headers declares no members, so nothing inside a "headers"
 * object is kept. The getters and setters only read and write the fields.
 */
package me.lordenia.virtualspace.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PresignResponse {
  @SerializedName("fields")
  @Expose
  Fields fields;
  @SerializedName("headers")
  @Expose
  Headers headers;

  @SerializedName("method")
  @Expose
  private String method;
  @SerializedName("url")
  @Expose
  private String url;

  public Fields getFields() {
    return fields;
  }

  public Headers getHeaders() {
    return headers;
  }

  public String getMethod() {
    return method;
  }

  public String getUrl() {
    return url;
  }

  public void setFields(Fields fields) {
    this.fields = fields;
  }

  public void setHeaders(Headers headers) {
    this.headers = headers;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Fields is an inner, non-static class. Gson can still create it while parsing, but code that
   * builds one by hand needs an enclosing PresignResponse instance.
   */
  public class Fields {

    @SerializedName("x-amz-server-side-encryption")
    @Expose
    private String serverSideEncryption;
    @SerializedName("policy")
    @Expose
    private String policy;
    @SerializedName("x-amz-credential")
    @Expose
    private String credential;
    @SerializedName("x-amz-algorithm")
    @Expose
    private String algorithm;
    @SerializedName("x-amz-date")
    @Expose
    private String date;
    @SerializedName("x-amz-signature")
    @Expose
    private String signature;
    @SerializedName("key")
    @Expose
    private String key;

    public String getKey() {
      return key;
    }

    public String getServerSideEncryption() {
      return serverSideEncryption;
    }

    public String getPolicy() {
      return policy;
    }

    public String getCredential() {
      return credential;
    }

    public String getAlgorithm() {
      return algorithm;
    }

    public String getDate() {
      return date;
    }

    public String getSignature() {
      return signature;
    }

    public void setKey(String key) {
      this.key = key;
    }
    public void setServerSideEncryption(String serverSideEncryption) {
      this.serverSideEncryption = serverSideEncryption;
    }

    public void setPolicy(String policy) {
      this.policy = policy;
    }

    public void setCredential(String credential) {
      this.credential = credential;
    }

    public void setAlgorithm(String algorithm) {
      this.algorithm = algorithm;
    }

    public void setDate(String date) {
      this.date = date;
    }

    public void setSignature(String signature) {
      this.signature = signature;
    }

  }
  /**
   * Headers has no fields, so parsing drops the whole content of "headers" and only an empty
   * object remains.
   */
  class Headers {
  }

}
