/*
 * Serializable file reference backed by a FileEntry2 source or, failing that, a Uri, plus optional
 * media metadata. Every getter prefers source. With only a uri, name and path come from the uri
 * while time and length read 0. With neither, name is empty and path is null.
 */
package filemanger.manager.iostudio.manager.bean;

import android.net.Uri;

import com.blankj.utilcode.util.FileUtils;

import java.io.Serializable;

import unnamed.FileEntry2;

public class FileEntry implements Serializable {

    public FileEntry(FileEntry2 item) {
        source = item;
    }

    public FileEntry(Uri uri) {
        this.uri = uri;
    }

    public FileEntry() {
    }

    public FileEntry2 source;
    public Uri uri;
    public FileMeta meta;

    public String getName() {
        String name;
        if (source==null){
            if (uri==null){
                name="";
            }else{
                // Decodes percent-escapes before taking the last path piece, so a uri ending in
                // my%20song.mp3 gives "my song.mp3".
                name= FileUtils.getFileName(Uri.decode(uri.toString()));
            }
        }else{
            name=source.getName();
        }
        return name;
    }

    /**
     * Uri-only entries report 0; meta size is read separately through getMetaSize.
     */
    public long getLastModified() {
        long s;
        if (source==null){
            s=0;
        }else{
            s=source.getLastModified();
        }
        return s;
    }

    public long getLength() {
        long s;
        if (source==null){
            s=0;
        }else{
            s=source.getLength();
        }
        return s;
    }

    public String getPath() {
        String s = null;
        if (source==null){
            if (uri!=null){
                s=uri.toString();
            }
        }else{
            s=source.getPath();
        }
        return s;
    }

    /**
     * Returns 0 when no meta is attached, the same as a recorded size of 0.
     */
    public long getMetaSize(){
        return meta==null?0:meta.size;
    }

    public static class FileMeta implements Serializable{
        public String artist;
        public String title;
        public String name;
        public int type;
        public long size;
    }
}
