/*
 * Points the PathTableStore logic it inherits at the audio_path_table table.
 */
package unnamed;

public class AudioPathTable extends PathTableStore {
    @Override
    protected String getTableName() {
        return "audio_path_table";
    }
}
