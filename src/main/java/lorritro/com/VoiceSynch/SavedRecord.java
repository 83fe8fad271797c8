/*
 * Plain holder for one recording's name, set and read through its accessors.
 */
package lorritro.com.VoiceSynch;

public class SavedRecord {
    private String recordingName;

    public String getRecordingName() {
        return recordingName;
    }

    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }
}
