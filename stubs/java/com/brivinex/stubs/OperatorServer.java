/*
 * Stand-in for the operator's server, which can't be had here: the five api calls the app makes,
 * answering TelcoResponse JSON ({"Success", "Items", "Errors"}). OTPs are random and "sent" by
 * printing them. Its data (operator ids, device keys) is stubs/devicekeys.properties.
 * On its own: mvn -q test-compile exec:exec@server [-Dport=8080]
 */
package com.brivinex.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class OperatorServer {
  /** The XOR key that MainActivity decodes the device keys with. */
  private static final byte[] XOR_KEY = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
  private static final String[] DEVICE_KEYS = {"mfs100", "fm220", "valdator", "morpho_register", "morpho_unlock"};

  private final HttpServer server;
  private final List<String> operators;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final Map<String, String> otps = new ConcurrentHashMap<>();
  private final Map<String, String> sentOtps = new ConcurrentHashMap<>();

  private OperatorServer(int port) throws IOException {
    operators = Arrays.asList(data().getProperty("operators").split(","));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  public static OperatorServer start(int port) throws IOException {
    return new OperatorServer(port);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    start(port);
    System.out.println("Operator server stand-in on http://localhost:" + port + "/");
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The last OTP sent to a demo number, as the phone with that number receives it. */
  public String otpSentTo(String demoNumber) {
    return sentOtps.get(demoNumber);
  }

  /** A plain device key from the data file, for the device stand-ins. */
  public static byte[] key(String name) throws IOException {
    String hex = data().getProperty(name);
    byte[] key = new byte[hex.length() / 2];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return key;
  }

  private static Properties data() throws IOException {
    Properties data = new Properties();
    try (InputStream in = new FileInputStream("stubs/devicekeys.properties")) {
      data.load(in);
    }
    return data;
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    Map<String, Object> response;
    try {
      response = answer(exchange.getRequestURI().getPath(), form);
    } catch (IllegalArgumentException e) {
      response = new LinkedHashMap<>();
      response.put("Success", false);
      response.put("Errors", e.getMessage());
    }
    byte[] json = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, json.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(json);
    }
  }

  private Map<String, Object> answer(String path, Map<String, String> form) throws IOException {
    Object items;
    switch (path) {
      case "/api/NewSession": {
        String rolloutType = form.get("RolloutType");
        if (!"NORMAL".equals(rolloutType) && !"EXCEPTIONAL".equals(rolloutType)) {
          throw new IllegalArgumentException("Unknown rollout type!");
        }
        operator(form.get("MainOperatorId"));
        String sessionId = Long.toHexString(random.nextLong());
        sessions.put(sessionId, rolloutType);
        items = sessionId;
        break;
      }
      case "/api/GenerateOTP": {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(otpKey(form), otp);
        sentOtps.put(form.get("DemoNumber"), otp);
        System.out.println("OTP " + otp + " sent to " + form.get("DemoNumber"));
        items = true;
        break;
      }
      case "/api/ValidateOTP":
        items = form.get("OTP") != null && form.get("OTP").equals(otps.get(otpKey(form)));
        break;
      case "/api/GetExtraData":
        if (!"devicekeys".equals(form.get("KeyName"))) {
          throw new IllegalArgumentException("Unknown KeyName!");
        }
        List<String> keys = new ArrayList<>();
        for (String name : DEVICE_KEYS) {
          keys.add(encode(key(name), name.equals("fm220") || name.equals("valdator")));
        }
        items = String.join(",", keys);
        break;
      default:
        throw new IllegalArgumentException("Unknown api " + path);
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("Success", true);
    response.put("Items", items);
    return response;
  }

  private String otpKey(Map<String, String> form) {
    if (!sessions.containsKey(String.valueOf(form.get("SessionId")))) {
      throw new IllegalArgumentException("Unknown session!");
    }
    return form.get("SessionId") + "/" + operator(form.get("OperatorId")) + "/" + form.get("DemoNumber");
  }

  private String operator(String operatorId) {
    if (!operators.contains(operatorId)) {
      throw new IllegalArgumentException("Unknown operator!");
    }
    return operatorId;
  }

  /**
   * The key's bytes at shuffled places after an index table (one index per key byte, an unsigned
   * byte or a letter from 'A'), XORed with the app's key, in Base64 without wrapping.
   */
  private String encode(byte[] key, boolean letters) {
    List<Integer> places = new ArrayList<>();
    for (int i = 0; i < key.length; i++) {
      places.add(key.length + i);
    }
    Collections.shuffle(places, random);
    byte[] data = new byte[2 * key.length];
    for (int i = 0; i < key.length; i++) {
      int place = places.get(i);
      data[i] = (byte) (letters ? 'A' + place : place);
      data[place] = key[i];
    }
    for (int i = 0; i < data.length; i++) {
      data[i] ^= XOR_KEY[i % XOR_KEY.length];
    }
    return Base64.getEncoder().encodeToString(data);
  }
}
