package ru.cymebex.mktbk;

/**
 * A console progress line is redrawn in place by backspacing over the previous text. Redraws are
 * throttled to one every 250 ms.
 */
public class DownloadStatus {
    private String buffer = "";
    private long bytes,copied;
    private long total, startTime;
    private String label;
    private long lastUpdate = 0, lastBytes = 0;
    private int spin;

    public DownloadStatus(String label, long total) {
        this.label = label;
        this.total = total;
        this.startTime = System.currentTimeMillis();
    }

    public void addCopiedFile(long bytes){
        this.bytes += bytes;
        this.copied++;
        update();
    }

    private String spinner(){
        spin++;
        // Cycles through \ | / - and resets the counter after "-".
        return switch (spin){
            case 1 -> "\\";
            case 2 -> "|";
            case 3 -> "/";
            case 4 -> {
                spin = 0;
                yield "-";
            }
            default -> "";
        };
    }

    private String formatBytes(long bytes){
        // Units are 1024-based, floored to one decimal. For example, 1536 bytes gives
        // floor(1536/102.4)/10 = 1.5 KB.
        if (bytes < 1024)
            return bytes+" B";
        if (bytes < 0x100000)
            return (Math.floor(bytes/102.4f)/10)+" KB";
        if (bytes < 0x40000000)
            return (Math.floor(bytes/104857.6f)/10)+" MB";
        if (bytes < 0x10000000000L)
            return (Math.floor(bytes/107374182.4f)/10)+" GB";

        return (Math.floor(bytes/109951162777.6f)/10)+" TB";
    }

    public void update(){
        if (System.currentTimeMillis() - lastUpdate < 250)
            return;
        clear();
        // The rate is over the time since the last redraw; the first call and finish measure from
        // the start, where less than a millisecond may have passed.
        long bps = (bytes - lastBytes)*1000 / Math.max(1, System.currentTimeMillis() - (lastUpdate == 0 ? startTime : lastUpdate));
        lastBytes = bytes;
        buffer = "["+spinner()+"] "+
                label+" "+
                ((Math.floor(copied/(float)total*1000)/10)) + "%"+
                " "+
                copied +
                "/" +
                total +
                " ("+
                formatBytes(bytes)+
                ") "+
                formatBytes(bps)+"/s";
        System.out.print(buffer);
        lastUpdate = System.currentTimeMillis();
    }

    public void clear(){
        for (int i = 0; i < buffer.length(); i++)
            System.out.print('\b');
    }

    public void finish(){
        // Zeroing lastUpdate bypasses the throttle so the final state is always printed, with the
        // average rate of the whole download.
        lastUpdate = 0;
        lastBytes = 0;
        update();
        System.out.println();
    }
}
