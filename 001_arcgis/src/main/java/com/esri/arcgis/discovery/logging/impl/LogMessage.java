package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.ConcurrentDateFormat;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a single log message.
 */
public class LogMessage implements Serializable, Comparable<LogMessage> {
  private static final long serialVersionUID = 1;
  public static final ConcurrentDateFormat DATE_FORMATTER;

  public static final Pattern DATE_PATTERN;
  private static final Pattern ATTRIBUTE_PATTERN;

  private static final Pattern LINE_PATTERN;

  // Matches a path inside the message text
  private static final Pattern PATH_PATTERN;

  public static final String OPEN_MESSAGE = "";
  public static final String CLOSE_ELEMENT = "";
  public static final String CLOSE_MESSAGE = "";
  public static final String ATTR_TIME = "";
  public static final String ATTR_TYPE = "";
  public static final String ATTR_CODE = "";
  public static final String ATTR_SOURCE = "";
  public static final String ATTR_TARGET = "";
  public static final String ATTR_PROCESS = "";
  public static final String ATTR_THREAD = "";
  public static final String ATTR_METHOD = "";
  public static final String ATTR_MACHINE = "";
  public static final String ATTR_USER = "";
  public static final String ATTR_ELAPSED = "";
  public static final String ATTR_MESSAGE = "";
  public String messageStr = null;

  private String formattedTime = "";
  private long millis = 0;
  private String level;
  private long code;
  private String source;
  private String thread;
  private String process;
  private String machine;
  private String methodName;
  private String user;
  private String elapsed;
  private String message;

  // Control-flow flag; a non-zero value changes branch and loop behaviour
  public static int strictMode;

  static {
    String[] encoded = {
        "\046\106\041\024\110\045\107", "\042\115\076\022", "\045\133\073\005\116\063", "\042\134\074\022\114\062", "\073\125\055\037\104\070\121", "\042\125\074\020\110\042", "\073\121\072\037\102\062\172\057\032\110", "\065\133\052\022", "\063\130\057\007\136\063\120", "\042\135\043\022",
        "\043\107\053\005", "\073\121\072\037\102\062\172\057\032\110", "\065\133\052\022", "\042\134\074\022\114\062", "\043\107\053\005", "\042\135\043\022", "\063\130\057\007\136\063\120", "\042\115\076\022", "\046\106\041\024\110\045\107", "\073\125\055\037\104\070\121",
        "\073\121\075\004\114\061\121", "\045\133\073\005\116\063", "", "", "", "\037\172\010\070", "", "\164", "\164", "\164",
        "\164", "\166\101\075\022\137\153\026", "\164", "\166\127\041\023\110\153\026", "\166\131\053\003\105\071\120\000\026\100\063\011\154", "\164", "\166\104\074\030\116\063\107\075\112\017", "\164", "\166\100\046\005\110\067\120\163\125", "\166\100\067\007\110\153\026",
        "\166\100\047\032\110\153\026", "\166\100\057\005\112\063\100\163\125", "\164", "\152\033\003\004\112\150", "\166\131\057\024\105\077\132\053\112\017", "\152\171\075\020", "\164", "\166\121\042\026\135\045\121\052\112\017", "\037\172\010\070", "\063\130\057\007\136\063\120",
        "\042\135\043\022", "\046\106\041\024\110\045\107", "\042\134\074\022\114\062", "\073\121\072\037\102\062\172\057\032\110", "\042\115\076\022", "\065\133\052\022", "\073\121\075\004\114\061\121", "\073\125\055\037\104\070\121", "\043\107\053\005", "\045\133\073\005\116\063"
    };
    String[] decoded = new String[60];
    for (int index = 0; index < decoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    MSG_ATTRS = decoded;
    DATE_FORMATTER = new ConcurrentDateFormat();

    DATE_PATTERN = Pattern.compile(decode(""));
    ATTRIBUTE_PATTERN = Pattern.compile(decode("\176\150\071\134\004\153\026\146\054\163\164\151\144\136\017"));
    LINE_PATTERN = Pattern.compile(decode("\152\171\075\020\005\015\152\160\052\007\177\012\146\131\007\177\010\141\072\136\061\012"), Pattern.DOTALL | Pattern.MULTILINE);
    PATH_PATTERN = Pattern.compile(decode("\176\157\017\132\167\067\031\064\052\027\012\150\025\051\161\045\026\151\113\023\013\036\147"));
  }

  private static String decode(String s) {
    char[] cs = s.toCharArray();
    for (int position = 0; position < cs.length; position++) {
      int number = cs[position];
      switch (position % 5) {
      case 0:
        cs[position] = (char) (number ^ 'V');
        break;
      case 1:
        cs[position] = (char) (number ^ '4');
        break;
      case 2:
        cs[position] = (char) (number ^ 'N');
        break;
      case 3:
        cs[position] = (char) (number ^ 'w');
        break;
      default:
        cs[position] = (char) (number ^ '-');
      }
    }
    return String.valueOf(cs).intern();
  }

  public LogMessage() {
    level = MSG_ATTRS[48];
    code = 0;
    source = "";
    thread = "";
    process = "";
    machine = "";
    methodName = "";
    user = "";
    elapsed = "";
    message = "";
    
    this.formattedTime = DATE_FORMATTER.format(new Date());
    this.millis = System.currentTimeMillis();
  }

  public LogMessage(long timeInMillis) {
    level = MSG_ATTRS[25];
    code = 0;
    source = "";
    thread = "";
    process = "";
    machine = "";
    methodName = "";
    user = "";
    elapsed = "";
    message = "";

    this.formattedTime = null;
    this.millis = timeInMillis;
  }

  /**
   * Gets the date when this events was thrown as a string.
   * 
   * @return the date when this events was thrown.
   */
  public String getTime() {
    try {
      if (formattedTime == null && millis != 0) {
        formattedTime = DATE_FORMATTER.format(millis);
        if (strictMode != 0) {
          return "";
        }
      } else if (formattedTime == null) {
        return "";
      }
      return formattedTime;
    } catch (JSONException e) {
      throw e;
    }
  }

  /**
   * Sets time the event occurred in a string format.
   * 
   * @param time time in string format
   */
  public void setTime(String time) {
    this.formattedTime = time;
    this.millis = 0;
  }

  /**
   * Gets the time in milliseconds when this event was thrown.
   * 
   * @return the time in milliseconds when this event was thrown
   */
  public long getMillis() {
    try {
      if (millis != 0) {
        return millis;
      }
      if (formattedTime != null) {
        millis = timeFromFormattedString(formattedTime);
        if (strictMode != 0) {
          millis = 0;
        }
      } else {
        millis = 0;
      }
      return millis;
    } catch (JSONException e) {
      throw e;
    }
  }

  /**
   * Sets the time the event occurred in milliseconds.
   * 
   * @param millis time in milliseconds
   */
  public void setMillis(long millis) {
    this.millis = millis;
    this.formattedTime = null;
  }

  /**
   * Gets the Level of this message.
   * 
   * @return the Level of this message
   */
  public Level getLevel() {
    return Level.valueOf(this.level);
  }

  /**
   * Sets the Level of this message.
   * 
   * @param level the importance of this message
   */
  public void setLevel(Level level) {
    this.level = level.toString();
  }

  /**
   * Gets the code.
   * 
   * @return the code
   */
  public long getCode() {
    return code;
  }

  /**
   * Sets the code of this message.
   * 
   * @param code the code of this message
   */
  public void setCode(long code) {
    this.code = code;
  }

  /**
   * Gets an optional String that can be used to categorize messages.
   * 
   * @return an optional String that can be used to categorize messages
   */
  public String getSource() {
    return source;
  }

  /**
   * Sets information about the source of an event.
   * 
   * @param source information about where this event came from
   */
  public void setSource(String source) {
    this.source = source;
  }

  /**
   * Gets the thread ID where this message was logged.
   * 
   * @return the thread ID where this message was logged
   */
  public String getThread() {
    return thread;
  }

  /**
   * Sets the thread from which this message was logged.
   * 
   * @param thread the thread from which this message was logged
   */
  public void setThread(String thread) {
    this.thread = thread;
  }

  /**
   * Returns the process ID where this message was logged.
   * 
   * @return the process ID where this message was logged
   */
  public String getProcess() {
    return process;
  }

  /**
   * Sets the process ID to which this message belongs.
   * 
   * @param process the process ID to which this message belongs
   */
  public void setProcess(String process) {
    this.process = process;
  }

  /**
   * Gets the machine name where this message was logged.
   * 
   * @return the machine name where this message was logged
   */
  public String getMachine() {
    return machine;
  }

  /**
   * Sets the machine name from which this message was logged.
   * 
   * @param machine the machine name from which this message was logged
   */
  public void setMachine(String machine) {
    this.machine = StringUtil.normalize(machine, StringUtil.UPPER);
  }

  /**
   * Gets the method name where this message was logged.
   * 
   * @return the method name where this message was logged
   */
  public String getMethodName() {
    return methodName;
  }

  /**
   * Sets the name of the method from which this message was logged.
   * 
   * @param method the method name from which this message was logged
   */
  public void setMethodName(String method) {
    this.methodName = method;
  }

  /**
   * Gets the user name that reported this message.
   * 
   * @return the user name that reported this message
   */
  public String getUser() {
    return user;
  }

  /**
   * Sets the user name that reported this message.
   * 
   * @param user the user name that reported this message
   */
  public void setUser(String user) {
    this.user = user;
  }

  /**
   * Gets the execution time for this message.
   * 
   * @return the execution time for this message
   */
  public String getElapsed() {
    return elapsed;
  }

  /**
   * Sets the elapsed execution time for this message.
   * 
   * @param elapsed the elapsed execution time for this message
   */
  public void setElapsed(String elapsed) {
    this.elapsed = elapsed;
  }

  /**
   * Returns the first line of the message text; anything after the first new line is truncated.
   */
  public String shortMessage() {
    String message = getMessage();
    int cutOff = message.indexOf("\n");
    if (cutOff > 0) {
      message = message.substring(0, cutOff);
    }
    return message;
  }

  /**
   * Gets the message of this message.
   * 
   * @return the message of this message
   */
  public String getMessage() {
    
    if (!OSUtil.isWindows()) {
      // Convert the first path found in the message to the native form
      Matcher pathMatcher = PATH_PATTERN.matcher(message);
      if (pathMatcher.find()) {
        String path = pathMatcher.group(1);
        int posixPathStart = message.indexOf(path);
        StringBuilder newMessage = new StringBuilder(message.substring(0, posixPathStart));
        
        newMessage.append(PathUtil.toNativePath(path));

        if (message.length() > posixPathStart + path.length()) {
          newMessage.append(message.substring(posixPathStart + path.length()));
        }
        
        message = newMessage.toString();
      }
    }
    
    return message;
  }

  /**
   * Sets the message of this message.
   * 
   * @param message the message of this message
   */
  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    int controlFlag = strictMode;
    StringBuilder builder = new StringBuilder(MSG_ATTRS[45]);
    builder.append(MSG_ATTRS[40] + getTime() + MSG_ATTRS[35]);
    builder.append(MSG_ATTRS[39] + level + MSG_ATTRS[28]);
    builder.append(MSG_ATTRS[33] + code + MSG_ATTRS[27]);
    builder.append(MSG_ATTRS[41] + source + MSG_ATTRS[37]);
    builder.append(MSG_ATTRS[36] + process + MSG_ATTRS[42]);
    builder.append(MSG_ATTRS[38] + thread + MSG_ATTRS[29]);
    builder.append(MSG_ATTRS[34] + methodName + MSG_ATTRS[30]);
    builder.append(MSG_ATTRS[44] + machine + MSG_ATTRS[46]);
    builder.append(MSG_ATTRS[31] + user + MSG_ATTRS[32]);
    builder.append(MSG_ATTRS[47] + elapsed + "\"");
    builder.append(">");
    builder.append(sanitize(message));
    builder.append(MSG_ATTRS[43]);
    builder.append("\n");
    String result = builder.toString();
    if (controlFlag != 0) {
      JSONObject.b += 1;
    }
    return result;
  }

  private static String sanitize(String message) {
    message = message.replaceAll("", MSG_ATTRS[23]);
    message = message.replaceAll("", MSG_ATTRS[24]);
    message = message.replaceAll("", MSG_ATTRS[22]);
    return message;
  }

  public static LogMessage fromString(String line) {

    if (line == null) {
      return null;
    }
    line = line.trim();
    Matcher lineMatcher = LINE_PATTERN.matcher(line);
    LogMessage msg = null;
    if (!lineMatcher.find()) {
      return null;
    }
    msg = new LogMessage(0L);
    String theMessage = lineMatcher.group(2);
    msg.setMessage(theMessage);
    String attributes = lineMatcher.group(1);
    Matcher attrMatcher = ATTRIBUTE_PATTERN.matcher(attributes);

    if (attrMatcher.find()) {
      do {
        String attrName = attrMatcher.group(1);
        if (attrName.equalsIgnoreCase(MSG_ATTRS[9])) {
          String date = attrMatcher.group(2);
          msg.setTime(date);
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[1])) {
          String type = attrMatcher.group(2);
          msg.setLevel(Level.parse(type));
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[3])) {
          String thread = attrMatcher.group(2);
          msg.setThread(thread);
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[6])) {
          String method = attrMatcher.group(2);
          msg.setMethodName(method);
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[7])) {
          String intCode = attrMatcher.group(2);
          msg.setCode(Integer.parseInt(intCode));
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[4])) {
          String machine = attrMatcher.group(2);
          msg.setMachine(machine);
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[0])) {
          String process = attrMatcher.group(2);
          msg.setProcess(process);
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[8])) {
          String ellapsed = attrMatcher.group(2);
          msg.setElapsed(ellapsed);
          if (strictMode == 0) {
            continue;
          }
        }
        if (attrName.equalsIgnoreCase(MSG_ATTRS[10])) {
          String user = attrMatcher.group(2);
          msg.setUser(user);
          if (strictMode == 0) {
            continue;
          }
        }
        if ((attrName.equalsIgnoreCase(MSG_ATTRS[5])) || (attrName.equalsIgnoreCase(MSG_ATTRS[2]))) {
          String source = attrMatcher.group(2);
          msg.setSource(source);
        }
      } while (attrMatcher.find());

      try {
        if ((msg.getMachine() == null) || (msg.getMachine().isEmpty())) {
          msg.setMachine(IPUtil.getFQLocalHost());
        }
      } catch (Exception e) {
        // leave the machine name empty when the local host cannot be resolved
      }
      
      return msg;
    }
    return null;
  }

  public static JSONObject toJSON(LogMessage m) {
    JSONObject json = new JSONObject();

    json.put(MSG_ATTRS[17], m.getLevel());
    json.put(MSG_ATTRS[20], m.getMessage());
    json.put(MSG_ATTRS[15], m.getMillis());
    json.put(MSG_ATTRS[21], m.getSource());
    json.put(MSG_ATTRS[19], m.getMachine());
    json.put(MSG_ATTRS[14], m.getUser());
    json.put(MSG_ATTRS[12], m.getCode());
    json.put(MSG_ATTRS[16], m.getElapsed());
    json.put(MSG_ATTRS[18], m.getProcess());
    json.put(MSG_ATTRS[13], m.getThread());
    json.put(MSG_ATTRS[11], m.getMethodName());

    return json;
  }

  public static LogMessage fromJSON(JSONObject jsonMsg) {
    LogMessage m = new LogMessage();

    m.setMillis(jsonMsg.getLong(MSG_ATTRS[50]));
    m.setMessage(jsonMsg.getString(MSG_ATTRS[56]));
    m.setLevel(Level.parse(jsonMsg.getString(MSG_ATTRS[54])));
    m.setSource(jsonMsg.getString(MSG_ATTRS[59]));
    m.setMachine(jsonMsg.getString(MSG_ATTRS[57]));
    m.setUser(jsonMsg.getString(MSG_ATTRS[58]));
    try {
      m.setCode(jsonMsg.getInt(MSG_ATTRS[55]));
    } catch (JSONException e) {
      m.setCode(9999);
    }
    m.setElapsed(jsonMsg.getString(MSG_ATTRS[49]));
    m.setProcess(jsonMsg.getString(MSG_ATTRS[51]));
    m.setThread(jsonMsg.getString(MSG_ATTRS[52]));
    m.setMethodName(jsonMsg.getString(MSG_ATTRS[53]));

    return m;
  }

  public static List<LogMessage> fromJSONArray(JSONArray msgs) {
    int controlFlag = strictMode;
    List<LogMessage> messages = new ArrayList<LogMessage>();
    for (int i = 0; i < msgs.length(); i++) {
      JSONObject jsonMessage = msgs.getJSONObject(i);
      LogMessage msg = fromJSON(jsonMessage);
      messages.add(msg);
      if (controlFlag != 0)
        break;
    }
    return messages;
  }

  public static long timeFromFormattedString(String formattedString) {
    try {
      if (!formattedString.contains("")) {
        formattedString = formattedString + MSG_ATTRS[26];
      }
      return LogMessage.DATE_FORMATTER.parseToMillis(formattedString);
    } catch (ParseException e) {
      return 0;
    }
  }

  @Override
  public int compareTo(LogMessage message) {
    return message.getTime().compareTo(this.getTime());
  }

  private static final String[] MSG_ATTRS;
}
