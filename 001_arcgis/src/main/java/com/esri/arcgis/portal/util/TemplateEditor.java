package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TemplateEditor {
  private static final String BACKUP_SUFFIX;
  
  static {
    BACKUP_SUFFIX = decode("\113\161\163\015");
  }
  
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    int i = 0;
    // the first character is always processed, so an empty value fails here
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 49;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }
  
  protected String path;
  protected String templatePath;
  protected boolean isBackupAvailable;
  protected String data;
  
  public TemplateEditor() {
    this.path = null;
    this.templatePath = null;
    this.isBackupAvailable = false;
    this.data = null;
  }
  
  /** 
   * Construct the object. The data is read from a backup copy of the file,
   * which is created first if it does not exist yet.
   * 
   * @param tpath the file path to the file to read from which could also be a template.
   * @throws Exception
   */
  public TemplateEditor(final String tpath) throws Exception {
    this.path = null;
    this.templatePath = null;
    this.isBackupAvailable = false;
    this.data = null;
    this.path = tpath;
    final File f = new File(this.path);
    if (!f.exists()) {
      return;
    }
    final String templatePath = this.path + BACKUP_SUFFIX;
    try {
      final File tf = new File(templatePath);
      if (!(this.isBackupAvailable = tf.exists())) {
        FileUtil.copyFile(this.path, templatePath, true);
      }
    }
    catch (Exception e) {
      throw e;
    }
    this.data = FileUtil.readFileAsString(templatePath);
    this.templatePath = templatePath;
  }
  
  /** 
   * Construct the object.
   * 
   * @param fpath the file path to write to.
   * @param templatePath the file path to the backup to read from.
   * @throws Exception
   */
  public TemplateEditor(String fpath, String templatePath) throws Exception {
    this.path = null;
    this.templatePath = null;
    this.isBackupAvailable = false;
    this.data = null;
    this.path = FileUtil.getNormalizedPath(fpath);
    final File f = new File(this.path);
    if (!f.exists()) {
      return;
    }
    try {
      this.templatePath = FileUtil.getNormalizedPath(templatePath);
      final File tf = new File(this.templatePath);
      if (!tf.exists()) {
        return;
      }
    }
    catch (Exception e) {
      throw e;
    }
    this.data = FileUtil.readFileAsString(this.templatePath);
  }
  
  /** 
   * Replace segments of the data.
   * 
   * @param token the literal text to match.
   * @param value the literal text to put in its place.
   * @return this modified TemplateEditor.
   */
  public synchronized TemplateEditor replace(final String token, final String value) {
    this.data = StringUtils.replace(this.data, token, value);
    return this;
  }
  
  /** 
   * Replace values that match from the map.
   * 
   * @param mappings the set of mappings.
   * @return the data with the replaced values.
   */
  public synchronized String replace(final Map<String, String> mappings) {
    final String[] search = new String[mappings.size()];
    final String[] replaceWith = new String[mappings.size()];
    int index = 0;
    for (final Map.Entry<String, String> entry : mappings.entrySet()) {
      search[index] = entry.getKey();
      replaceWith[index] = entry.getValue();
      ++index;
    }
    return this.data = StringUtils.replaceEach(this.data, search, replaceWith);
  }
  
  /** 
   * Write the file to disk.
   * 
   * @throws Exception
   */
  public void write() throws Exception {
    FileUtil.writeStringToFile(this.path, this.data, true);
  }
}
