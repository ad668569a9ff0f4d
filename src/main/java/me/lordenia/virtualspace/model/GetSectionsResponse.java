package me.lordenia.virtualspace.model;

import java.util.List;

public class GetSectionsResponse {
  private List<Data> data;

  public List<Data> getData() {
    return data;
  }

  public static class Data {
    private Attributes attributes;

    public Attributes getAttributes() {
      return attributes;
    }
  }

  public static class Attributes {
    private String id;
    private String name;

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }
  }
}
