package app.filetransfer;

/** Where the receiver puts an uploaded file: its album (0) or its file folder (1), the upload init's send_file_type. */
public enum FileSendType {
    Album(0),
    File(1);

    private final int value;

    FileSendType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
