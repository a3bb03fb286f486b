package com.norvitra.common.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A simple ClassLoader for classes in the specified jar file.
 */
public class JarClassLoader extends ClassLoader {

   /**
    * Creates a JarClassLoader with the specified jar file and parent
    * class loader.
    * @param parent parent of this class loader
    * @param jarFile jar file opened
    */
   public JarClassLoader(ClassLoader parent, JarFile jarFile) {
      super(parent);
      this.jarFile = jarFile;
   }
   
   /**
    * Creates a JarClassLoader with the specified opened jar file.
    * @param jarFile opened jar file
    */
   public JarClassLoader(JarFile jarFile) {
      // With no parent given, the system class loader becomes the parent.
      this.jarFile = jarFile;
   }

   /**
    * Finds the class with the specified name in the jar file.
    */
   public Class findClass(String name) {
      // Example: class a.b.C is looked up as jar entry a/b/C.class.
      String fileName = name.replace('.', '/') + ".class";
      JarEntry jarEntry = jarFile.getJarEntry(fileName);
      byte data[];
      InputStream in;
      int size, i;
      
      // A missing entry gives null here instead of an exception.
      if (jarEntry == null) return null;

      try {
         in = jarFile.getInputStream(jarEntry);
         size = in.available();
         data = new byte[size];
         for (i = 0; i < size; i += in.read(data, i, size - i));
         return defineClass(name, data, 0, data.length);
      } catch (IOException e){
         // An I/O error is printed and then treated like a missing class.
         System.out.println("Exception: " + e);
         return null;
      }
   }
   
   /**
    * Finds resource within jar file.
    * @param name resource name
    * @return URL of the resource or null if not found
    */
   public URL findResource(String name) {
      // Only entries that exist in this jar get a URL; the URL points into the jar file on disk.
      if (jarFile.getJarEntry(name) == null) return null;
      try {
         String url = getJarURL(jarFile.getName()) + name; 
         return new URL(url);
      } catch (MalformedURLException e) {
         return null;
      }
   }
   /**
    * Converts file name to jar url.
    * @param fileName name of file in jarfile (incl. path)
    */
   private String getJarURL(String fileName) {
   	// Example: C:\plugins\x.jar gives jar:file:C:/plugins/x.jar!/, and the caller then appends the
   	// entry name.
   	StringBuffer sb = new StringBuffer("jar:file:");

      sb.append(fileName.replace('\\', '/'));
      sb.append("!/");
      return sb.toString();
   }

   /** The jar file opened */
   JarFile jarFile;
}
