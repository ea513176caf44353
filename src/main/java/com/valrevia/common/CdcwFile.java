package com.valrevia.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * File operations utility class
 * 
 */
public class CdcwFile
{
    /**
     * Private constructor
     */
    private CdcwFile()
    {
    }

    /**
     * Get path to the calling jar, going up by 1 folder level
     * Called with null, returns path where the CdcwCommon JAR is
     * @param c Calling class
     * @return jar path
     */
    public static String getJarPath(Class<?> c)
    {
        // Null falls back to this class, so the path found is that of the JAR or folder holding
        // CdcwFile.
        if (c == null) c = CdcwFile.class;

        // A class resource URL reads "jar:file:/.../x.jar!/pkg/Name.class" inside a JAR and
        // "file:/.../Name.class" outside one, so the "!" tells the two apart.
        URL url = c.getResource(c.getSimpleName()+".class");
        String path = url.toString();
        // indexOf gives -1 when the text is absent, and both indexes are tested below.
        int si = path.indexOf("file:/");
        int jarSep = path.indexOf("!");
        // Where "/" is the separator the path keeps the "/" of "file:/", so it stays absolute.
        int skip = (File.separatorChar == '/') ? 5 : 6;

        if (si >= 0 && jarSep > 0) // Running in a JAR
        {
            // Skips "file:" (and on Windows its "/" too) and stops before "!".
            // "jar:file:/opt/app/x.jar!/a/B.class" gives "/opt/app/x.jar"; on Windows
            // "jar:file:/C:/app/x.jar!/a/B.class" gives "C:/app/x.jar".
            path = path.substring(si + skip, jarSep);
            // The URL form always uses '/', so '/' is searched here rather than
            // File.separatorChar. The result keeps '/' separators on Windows too.
            int endJar = path.lastIndexOf("/");
            // Keeps the trailing "/", so "/opt/app/x.jar" becomes "/opt/app/".
            if (endJar > 0) path = path.substring(0, endJar + 1);
        }
        else // Development environment
        {
            // If "file:/" is absent, si is -1 and the substring starts at skip - 1, which cuts
            // that many characters from the start of the URL.
            path = path.substring(si + skip);
            int endJar = path.lastIndexOf("bin/"); // Cut off the bin/ folder and below
            // Everything from "bin/" on is dropped, so ".../proj/bin/a/B.class" gives ".../proj/".
            // Without a "bin/" the path to the class file is returned whole.
            if (endJar > 0) path = path.substring(0, endJar);
        }
        // In both branches the result ends with "/" whenever a cut was made.
        return path;
    }
    
    /**
     * Get filename without extension
     * @param s File/path
     * @return Filename without dot/extension, null if path null
     */
    public static String getName(String s)
    {
        if (s == null) return null;
        
        // The directory part is removed first, so a dot in a folder name, as in "/a.b/c", is not
        // taken as an extension.
        String fn = getNameExt(s);
        
        // Only the last dot counts, so "a.tar.gz" gives "a.tar". A leading dot as in ".cfg" gives
        // "".
        int i = fn.lastIndexOf('.');
        if (i >= 0) return fn.substring(0, i);
        return fn;
    }
    
    /**
     * Get last extension
     * @param s File/path
     * @return Extension without dot, null if none
     */
    public static String getExt(String s)
    {
        if (s == null) return null;
        String fn = getNameExt(s);
        
        int i = fn.lastIndexOf('.');
        // "a.tar.gz" gives "gz" and "name." gives "". Null means there is no dot at all.
        if (i >= 0) return fn.substring(i + 1);
        return null;
    }
    
    /**
     * Get filename with dot/extension
     * @param s File/path
     * @return Filename
     */
    public static String getNameExt(String s)
    {
        if (s == null) return null;
        
        // Only File.separatorChar is searched, so on Windows a path with "/" separators comes back
        // whole.
        int i = s.lastIndexOf(File.separatorChar);
        // A trailing separator gives "", so "/a/b/" returns an empty name.
        if (i >= 0) return s.substring(i + 1);
        return s;
    }

    /**
     * Isolate the directory part of a path.
     * For path <code>/root/dir1/dir2/</code>, will return <code>/root/dir1/dir2/</code>.
     * For path <code>/root/dir1/dir2/file.txt</code>, will return <code>/root/dir1/dir2/</code>.
     * @param d Path
     * @return Directory portion of path, null if none
     */
    public static String getDir(String d)
    {
        if (d == null) return null;
        int i = d.lastIndexOf(File.separatorChar);
        // The trailing separator is kept, so "/a/b" gives "/a/".
        if (i >= 0) return d.substring(0, i + 1);
        // A bare name with no separator gives null, not "".
        return null;
    }

    /**
     * Isolate the last directory of a path
     * For path <code>/root/dir1/dir2/</code>, will return <code>dir2/</code>.
     * For path <code>/root/dir1/dir2/file.txt</code>, will return <code>dir2/</code>.
     * @param d Path
     * @return Last dir (name), null if none
     */
    public static String getLastDir(String d)
    {
        // Without a trailing separator the last part is taken as a file, so "/root/dir1/dir2"
        // gives "dir1/".
        String od = getDir(d);
        // isEmpty also rejects a directory made only of whitespace.
        if (CdcwFormat.isEmpty(od)) return null;
        // Searching from length-2 skips the trailing separator. "/root/dir1/dir2/" finds the "/"
        // before "dir2", and a directory with only one separator, such as "/", gives an index of
        // -1 and so the whole string.
        int i = od.lastIndexOf(File.separatorChar, od.length() - 2);
        // The result keeps its trailing separator, as in "dir2/".
        return od.substring(i + 1, od.length());
    }

    /**
     * Get path without last directory
     * For path <code>/root/dir1/dir2/</code>, will return <code>/root/dir1/</code>.
     * For path <code>/root/dir1/dir2</code>, will return <code>/root/</code>.
     * For path <code>/root/dir1/dir2/file.txt</code>, will return <code>/root/dir1/</code>.
     * @param d Path
     * @return Path without the last directory
     */
    public static String removeLastDir(String d)
    {
        String od = getDir(d);
        if (CdcwFormat.isEmpty(od)) return null;
        // Works like getLastDir but keeps the head. "/root/dir1/dir2/" gives "/root/dir1/", and
        // "/" gives "".
        int i = od.lastIndexOf(File.separatorChar, od.length() - 2);
        return od.substring(0, i + 1);
    }

    /**
     * Get a list of the directories in a path
     * For path <code>/root/dir1/dir2/</code>, will return <code>root, dir1, dir2</code> when firstToLast is true.
     * @param d Path
     * @param firstToLast Return list starting with first to last
     * @return Directories in the path, null if none
     */
    public static List<String> getDirList(String d, boolean firstToLast)
    {
        // Only null and "" are rejected here. A path made of spaces is processed as a name.
        if (d == null || d.length() == 0) return null;
        List<String> l = new ArrayList<>();
        while (true)
        {
            // Starting at length-2 skips one trailing separator. Each pass peels off the last part
            // and shortens d up to that separator.
            int i = d.lastIndexOf(File.separatorChar, d.length() - 2);
            // noDirEndingSeparator turns "dir2/" into "dir2".
            String ld = noDirEndingSeparator(d.substring(i + 1, d.length()));
            // Empty parts, from a leading or doubled separator, are skipped rather than added as
            // "".
            if (!CdcwFormat.isEmpty(ld))
            {
                // Adding at index 0 reverses the last-to-first scan and gives root, dir1, dir2.
                // Otherwise the list is dir2, dir1, root.
                if (firstToLast) l.add(0, ld);
                else l.add(ld);
            }
            // An index of 0 means the leading separator has been reached. For "/root/dir1/dir2/"
            // the loop picks dir2, dir1, then root.
            if (i <= 0) break;
            // This is reached only with i > 0. A relative path such as "a/b" stops after taking
            // "a", where i is -1.
            d = d.substring(0, i);
        }
        return l;
    }
    
    /**
     * Ensure directory ends with a separator
     * @param d Directory
     * @return Processed directory
     */
    public static String ensureDirEndingSeparator(String d)
    {
        // Null gives "" and not File.separatorChar.
        if (d == null) return "";
        int i = d.lastIndexOf(File.separatorChar);
        // For "" lastIndexOf is -1 and length-1 is -1, so "" is returned unchanged, with no
        // separator.
        if (i != d.length() - 1)
        {
            return d + File.separatorChar;
        }
        return d;
    }
    
    /**
     * Ensure directory does not end with a separator
     * @param d Directory
     * @return Processed directory
     */
    public static String noDirEndingSeparator(String d)
    {
        // Only one trailing separator is removed. Null gives "".
        if (d == null) return "";
        int i = d.lastIndexOf(File.separatorChar);
        if (i == d.length() - 1)
        {
            return d.substring(0, d.length() - 1);
        }
        return d;
    }
    
    /**
     * Get current directory
     * @return current directory, ends with File.separatorChar
     */
    public static String curDir()
    {
        // This is the working directory the JVM was started in.
        return ensureDirEndingSeparator(System.getProperty("user.dir"));
    }
    
    /**
     * Get user home directory
     * @return user directory, ends with File.separatorChar
     */
    public static String userHomeDir()
    {
        return CdcwFile.ensureDirEndingSeparator(System.getProperty("user.home"));
    }

    /**
     * Get system temp directory
     * @return system temp directory, ends with File.separatorChar
     */
    public static String tempDir()
    {
        return ensureDirEndingSeparator(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Calculate total size of files under a folder
     * @param f The initial folder. If a file, method immediately returns the file size.
     * @param sizeSoFar Size so far
     * @return Total size in bytes
     */
    public static long calcSize(File f, long sizeSoFar)
    {
        // This also recurses into directories reached through links, so a link loop never ends.
        if (f.isDirectory())
        {
            // list() returns null when the directory cannot be read, and its contents are then
            // not counted.
            String[] files = f.list();
            long tot = sizeSoFar;
            if (files == null) return tot;
            for (String fa : files)
            {
                // list() gives bare names, so each one is joined to the parent's absolute path
                // before the recursion.
                File ff = new File(ensureDirEndingSeparator(f.getAbsolutePath())+fa);
                // The running total is passed down and returned, so sizeSoFar is added once only,
                // at the start.
                tot = calcSize(ff, tot);
            }
            return tot;
        }
        else
            return f.length() + sizeSoFar;
    }
    
    /**
     * Get all files under a folder.
     * @param f The initial folder or file name
     * @param files Returned list of files
     * @return Number of files found
     */
    public static int listFiles(File f, List<File> files)
    {
        // A non-null list must be passed, since files are added to it. The count returned is the
        // whole list size, including any entries already in it.
        if (f == null) return 0;

        if (f.isDirectory())
        {
            String[] fa = f.list();
            // An unreadable directory gives null and adds nothing.
            if (fa == null) return files.size();
            for (String fs : fa)
            {
                File ff = new File(ensureDirEndingSeparator(f.getAbsolutePath())+fs);
                // The count from the recursive call is not needed, since every file lands in the
                // shared list.
                listFiles(ff, files);
            }
        }
        else
        {
            // Only regular entries that exist are added. A missing path adds nothing, and
            // directories are never added.
            if (f.exists()) files.add(f);
        }
        return files.size();
    }    
    
    /**
     * Test if a file or directory name exists
     * @param fN File or directory name
     * @return true if exists, false otherwise
     */
    public static boolean exists(String fN)
    {
        // new File throws NullPointerException for a null name.
        File f = new File(fN);
        return f.exists();
    }

    /**
     * Rename a file or folder
     * @param origF Orignal path
     * @param newF New path
     * @return true if renamed, false otherwise
     */
    public static boolean rename(String origF, String newF)
    {
        File oF = new File(origF);
        // If the source is missing, false is returned before renameTo is tried.
        if (!oF.exists()) return false;
        File nF = new File(newF);
        try
        {
            // renameTo reports most failures by returning false rather than throwing. Whether it
            // can move across file systems or onto an existing target depends on the platform.
            if (!oF.renameTo(nF)) return false;
            else return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Delete a file or directory name with all its lower level directories/files
     * @param fN File or directory name
     * @return Number of items (files and directories) deleted, or -1 on errors
     */
    public static int deleteAll(String fN)
    {
        File f = new File(fN);
        // -1 is returned only when the path is missing. Otherwise the count may be 0 if nothing
        // could be deleted.
        if (!f.exists()) return -1;
        
        return deleteAll(f);
    }
    
    /**
     * Delete a directory name with all its lower level directories including files
     * @param f The initial folder or file
     * @return Number of files deleted, or -1 on errors
     */
    public static int deleteAll(File f)
    {
        if (f == null) return -1;
        int c = 0;

        if (f.isDirectory())
        {
            // Children must be deleted first, since File.delete fails on a directory that is not
            // empty. An unreadable directory gives null, and only the directory itself is tried.
            String[] fa = f.list();
            if (fa == null) fa = new String[0];
            for (String fs : fa)
            {
                File ff = new File(ensureDirEndingSeparator(f.getAbsolutePath())+fs);
                // ff is never null, so the recursive call never adds -1. A child directory adds
                // everything it deleted, itself included.
                if (ff.isDirectory()) c += deleteAll(ff);
                else if (ff.delete()) c++;
            }
        }
        // Counts the top item itself, so deleting one plain file returns 1.
        if (f.delete()) c++;
        
        return c;
    }

    
    /**
     * Recursively copies a whole directory hierarchy
     * @param src Source directory path
     * @param dest Destination directory; will be created if does not exist
     * @return true on successful completion, false otherwise
     */
    public static boolean copyFolder(File src, File dest)
    {
        if (src.isDirectory())
        {
            // mkdir creates only one level, so the parent of dest must already exist. If it fails,
            // false is returned.
            if (!dest.exists() && !dest.mkdir())
                return false;
            String files[] = src.list();
            // An unreadable source directory gives null and cannot be copied.
            if (files == null) return false;
            boolean ok = true;
            for (String file : files)
            {
                // File(parent, name) places each source entry under dest with the same name.
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                // A failure inside the tree does not stop the rest of the copy, but makes the
                // result false.
                if (!copyFolder(srcFile, destFile)) ok = false;
            }
            return ok;
        }
        else
        {
            // A source that is missing is not copied and returns false. An empty file is copied.
            if (!src.exists()) return false;
            // Both streams are closed however the copy ends.
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest))
            {
                // The copy runs 1 KB at a time. The buffer size affects only speed.
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop.
                while ((length = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, length);
                }
            }
            catch(Exception e)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a resource file from a JAR as text.
     * @param clazz Class that is running in the JAR
     * @param path Reource path
     * @return File contents or null on errors
     */
    public static String readTextFromJar(Class<?> clazz, String path)
    {
        InputStream is = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        // The ClassLoader resolves path from the classpath root, with no leading "/". A missing
        // resource gives a null stream, the reader constructor then throws, and null is returned.
        try
        {
            is = clazz.getClassLoader().getResourceAsStream(path);
            // The text is decoded with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null)
            {
                // Line breaks are dropped, so the lines are joined with nothing between them.
                sb.append(line);
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                // Closing br also closes is. The is.close call covers the case where br was never
                // created.
                if (br != null) br.close();
                if (is != null) is.close();
            }
            catch (Exception e)
            {
                ;
            }
        }

        return sb.toString();
    }

    /**
     * Read a file as as block of text.
     * @param f File abject
     * @param stripLFs If true, strip CR-LFs from every line
     * @return File content as a text string, null on errors
     */
    public static String readTextFromFile(File f, boolean stripLFs)
    {
        // canRead is also false for a missing file, so a missing file and an unreadable one both
        // give null. A null f throws.
        if (!f.canRead()) return null;

        FileInputStream fs = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try
        {
            fs = new FileInputStream(f);
            // The platform default charset is used for decoding.
            br = new BufferedReader(new InputStreamReader(fs));
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
                // Every line, the last one included, ends with "\n" whatever the file used, so
                // "\r\n" files come back with "\n".
                if (!stripLFs) sb.append("\n");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (br != null) br.close();
                if (fs != null) fs.close();
            }
            catch (Exception e)
            {
                ;
            }
        }

        return sb.toString();
    }

    /**
     * Read a file as as list of text lines.
     * @param f File abject
     * @return List of file lines or null on errors
     */
    public static List<String> readTextFromFile(File f)
    {
        // A missing or unreadable file gives null here as well.
        if (!f.canRead()) return null;

        FileInputStream fs = null;
        BufferedReader br = null;
        List<String> lines = new ArrayList<>();

        try
        {
            fs = new FileInputStream(f);
            // The platform default charset is used here too.
            br = new BufferedReader(new InputStreamReader(fs));
            String line;
            while ((line = br.readLine()) != null)
            {
                lines.add(line);
            }
            // A readable empty file gives an empty list, not null.
            return lines;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (br != null) br.close();
                if (fs != null) fs.close();
            }
            catch (Exception e)
            {
                ;
            }
        }

    }

    /*
     * Read file into one string
     */
    public static String readStringFromFile(File f)
    {
        // A missing or unreadable file gives null, and a readable empty file gives "".
        if (!f.canRead()) return null;

        FileInputStream fs = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try
        {
            fs = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fs));
            String line;
            while ((line = br.readLine()) != null)
            {
                // The same as readTextFromFile(f, false). The result ends with "\n" if the file
                // has any line.
                sb.append(line).append("\n");
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (br != null) br.close();
                if (fs != null) fs.close();
            }
            catch (Exception e)
            {
                ;
            }
        }

        return sb.toString();
    }
    
    /**
     * Write a string to a file, optionally appending
     * @param f File object
     * @param s String
     * @param append true to append to file, false to overwrite
     * @return true if string written, false otherwise
     */
    public static boolean writeStringToFile(File f, String s, boolean append)
    {
        // A missing file passes this check and is created by FileWriter.
        if (f.exists() && !f.canWrite()) return false;
        
        BufferedWriter bw = null;
        try
        {
            // FileWriter encodes with the platform default charset. With append false an existing
            // file is truncated first.
            bw = new BufferedWriter(new FileWriter(f, append));
            // A null s throws here and is caught, so the method returns false.
            bw.write(s);
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                // close flushes the buffered text to the file.
                if (bw != null) bw.close();
            }
            catch (Exception e)
            {
                ;
            }
        }
        
        return true;
    }
    
    /**
     * Write List of string "lines" to a file, optionally appending
     * @param f File object
     * @param lines List of strings to write
     * @param append true to append to file, false to overwrite
     * @return true if lines written, false otherwise
     */
    public static boolean writeTextToFile(File f, List<String> lines, boolean append)
    {
        // This is the same write check as in writeStringToFile, so a missing file is created.
        if (f.exists() && !f.canWrite()) return false;
        
        BufferedWriter bw = null;
        try
        {
            // With append false an existing file is emptied before the first line is written.
            bw = new BufferedWriter(new FileWriter(f, append));
            // The platform line separator is written after every line, the last one included. A
            // null list returns false through the catch.
            for (String line : lines)
            {
                bw.write(line);
                bw.newLine();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (bw != null) bw.close();
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

}
