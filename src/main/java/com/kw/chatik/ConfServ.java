/*
 * Server entry built from a config response: empty strings, port 6667, no SSL and index 0 until
 * fields are set.
 */
package com.kw.chatik;

public class ConfServ {
 public String name;
 public int protocol;
 public String address;
 public boolean ssl;
 public int port;
 public String password;
 public int indeks;
 public String urlEmots;
 
 public ConfServ () {
  name = "";
  address = "";
  ssl = false;
  port = 6667;
  password = "";
  indeks = 0;
  urlEmots = "";  
 }
}
