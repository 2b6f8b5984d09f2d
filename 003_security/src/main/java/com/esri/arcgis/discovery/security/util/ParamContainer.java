/*
 * Snapshots a servlet request's parameter names once at construction, then answers
 * case-insensitive lookups by scanning that snapshot in order and reading values back from the
 * live request. The first stored name that matches ignoring case wins. With a null request no
 * names are stored, so every lookup returns null, an empty array or false.
 */
package com.esri.arcgis.discovery.security.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ParamContainer {
   private Vector<String> paramNames;
   private int paramCount;
   private HttpServletRequest request;
   // When set, every lookup loop stops after its first iteration.
   public static boolean stopEarly;

   public ParamContainer(HttpServletRequest request) {
      // The flag is read once into a local, so changing it while the loop runs does not affect
      // this scan.
      boolean earlyExit = stopEarly;
      this.request = request;
      this.paramNames = new Vector<>();
      this.paramCount = 0;
      if(this.request != null) {
         Enumeration en = request.getParameterNames();

         while(en.hasMoreElements()) {
            String key = (String)en.nextElement();
            this.paramNames.addElement(key);
            ++this.paramCount;
            if(earlyExit) {
               break;
            }
         }
      }

   }

   public int getParamCount() {
      return this.paramCount;
   }

   public Vector<String> getParameterNames() {
      return this.paramNames;
   }

   public String valueForKeyIgnoreCase(String findThisOne) {
      boolean earlyExit = stopEarly;
      String answer = null;

      int i = 0;
      while(i < this.paramCount) {
         String keyname = this.paramNames.elementAt(i);
         if(keyname.equalsIgnoreCase(findThisOne)) {
            answer = this.request.getParameter(keyname);
            // A missing or zero-length value is reported as null, the same as an absent key.
            if(answer == null || answer.length() <= 0) {
               answer = null;
               break;
            }

            // Trimming comes after the emptiness check, so a value of "  " returns "" rather than
            // null.
            answer = answer.trim();
            break;
         }

         ++i;
         if(earlyExit) {
            break;
         }
      }

      return answer;
   }

   public String[] valuesForKeyIgnoreCase(String findThisOne) {
      boolean earlyExit = stopEarly;
      String[] defaultAnswer = new String[0];
      String[] answer = defaultAnswer;

      int i = 0;
      while(i < this.paramCount) {
         String keyname = this.paramNames.elementAt(i);
         if(keyname.equalsIgnoreCase(findThisOne)) {
            answer = this.request.getParameterValues(keyname);
            break;
         }

         ++i;
         if(earlyExit) {
            break;
         }
      }

      return answer;
   }

   public boolean hasKeyIgnoreCase(String findThisOne) {
      String answer = this.valueForKeyIgnoreCase(findThisOne);
      // For a request with "?Name=", the value is "", which becomes null, so this returns false.
      return answer != null?true:false;
   }
}
