/*
 * Stores and loads a list of video file paths through PathTableStore, using video_path_table.
 */
package unnamed;

public class VideoPathStore extends PathTableStore {

    @Override
    protected String getTableName() {
        return "video_path_table";
    }
}
