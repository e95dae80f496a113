/*
 * Keeps log records in text files named log-<index>.json in one directory. Index 0 is the file
 * being written, higher indexes hold older data, and some of those files are gzipped as .json.gz.
 * persist appends each record either as a plain length,time:body line or as a JSON object with "l"
 * and "t" keys. It rolls log-0 over when the file limit would be passed, and deletes the oldest
 * files when the total limit is passed. A lazily loaded list of LogFile entries mirrors the files
 * by index, and retrieve and the cleanup methods read records back through scanFile. Whenever both
 * locks are held, currentFileWriteLock is taken before logFilesLock.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.content.log.LogLevel;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;
import com.dalsatro.n6platform.util.basic.FileUtils;
import com.dalsatro.n6platform.util.basic.Guards;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files are named only by position, so the list index of each LogFile must match the number in its
 * file name. rollover renames every file one index up, and cleanup removes entries only from the
 * end, which keeps that match.
 */
public class ContentLogPersistenceImpl implements ContentLogPersistence {

    /**
     * Chunk size in bytes used when copying a file into its gzip form.
     */
    private static final int GZIP_BUFFER_SIZE = 1024*4;

    private final File                 directory;

    private final BooleanConfig mergedLog;
    /**
     * Read on each call, and chooses between the plain and the standard JSON record layout for
     * both writing and parsing.
     */
    private final BooleanConfig useStdJsonLogging;
    private final           SizeConfig maxFileSize;
    private final           SizeConfig maxTotalSize;
    /**
     * Always log-0.json in directory, the only file that records are appended to.
     */
    private final           File       currentFile;
    /**
     * Null before the first persist and after close, cleanupBefore or wipe; persist opens it again
     * whenever it is null.
     */
    private                 Utf8ByteBufferFileWriter writer;

    private static final String BASE_FILE_NAME = "log";

    /**
     * Guards writer and the write path of persist, close and flush.
     */
    private final Object currentFileWriteLock = new Object();
    private final Object      logFilesLock         = new Object();
    /**
     * Entry i describes log-i, with index 0 the newest. Null means not loaded yet, and the next
     * user rebuilds it from disk with initLogFiles.
     */
    private List<LogFile> logFiles;
    /**
     * Sum of the sizes in bytes of the listed files, using the compressed size for gzipped ones.
     */
    private final AtomicLong  currentTotalSize     = new AtomicLong();
    /**
     * Start time of the oldest listed file, or 0 when none is known; getOldestMessage turns 0 into
     * null.
     */
    private final AtomicLong  oldestMessage        = new AtomicLong();
    private final AtomicLong rollOverCount     = new AtomicLong();
    private final AtomicInteger logFileCount      = new AtomicInteger();
    /**
     * True while nothing has been written since the last flush, which lets flush return without
     * taking the lock.
     */
    private final AtomicBoolean emptyBuffer        = new AtomicBoolean(true);

    private final Logger logger;

    public ContentLogPersistenceImpl(String name,
                                     File directory,
                                     SizeConfig maxFileSize, SizeConfig maxTotalSize,
                                     BooleanConfig mergedLog, BooleanConfig useStdJsonLogging) {
        this.directory = directory;
        this.maxFileSize = maxFileSize;
        this.maxTotalSize = maxTotalSize;
        this.mergedLog = mergedLog;
        this.useStdJsonLogging = useStdJsonLogging;
        // Only paths are set up here; no file is touched until the first persist or scan.
        currentFile = getFile(0);
        logger = LoggerFactory.getLogger(name);
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    @Override
    public void persist(String json, long currentTime, Throwable throwable, LogLevel logLevel) throws IOException {
        persist(Collections.singletonList(json),currentTime, throwable,logLevel);
    }

    @Override
    public void persist(List<String> data, long currentTime,Throwable throwable, LogLevel logLevel) throws IOException {

        // With mergedLog on, the records also go to the slf4j logger named after this log,
        // rendered as a list such as [a, b]. WARN and any other level go to warn.
        if (mergedLog.get() && logLevel != null) {
            final String json = String.valueOf(data);

            switch (logLevel) {
                case DEBUG:
                    logger.debug(json, throwable);
                    break;
                case INFO:
                    logger.info(json, throwable);
                    break;
                case ERROR:
                    logger.error(json, throwable);
                    break;
                case TRACE:
                    logger.trace(json, throwable);
                    break;
                case WARN:
                default:
                    logger.warn(json, throwable);
                    break;
            }
        }
        // Byte length of all strings in data together, as the writer encodes them.
        int bodyLength = 0;
        for (String s : data) {
            bodyLength += Utf8ByteBufferFileWriter.utf8Length(s);
        }
        final boolean useStdJsonLog = useStdJsonLogging.get();
        String lengthOfCurrentMessageAndLength;
        String timeStampOfMessage;
        if(useStdJsonLog) {
            // Standard layout: the record becomes one object, {"l":N,"t":T, followed by the first
            // string without its leading brace. N counts the full body including that brace, which
            // equals the bytes after the header, because the brace is dropped and the newline is
            // added.
            lengthOfCurrentMessageAndLength = "\"l\":"+bodyLength+",";
            timeStampOfMessage = "\"t\":"+currentTime+",";
        } else {
            bodyLength += 1;    // to account for the ending delimiter
            // Plain layout N,T:body plus newline, where N now includes the newline.
            lengthOfCurrentMessageAndLength =  bodyLength+ ",";
            timeStampOfMessage = currentTime + ":";
        }
        final int lengthOfLength = Utf8ByteBufferFileWriter.utf8Length(lengthOfCurrentMessageAndLength);


        synchronized (currentFileWriteLock) {
            if(writer == null) {
                Files.createDirectories(currentFile.getParentFile().toPath());

                if (currentFile.createNewFile()) {
                    logger.info("Created new File {}", currentFile);
                }
                writer = new Utf8ByteBufferFileWriter(currentFile,true);
            }

            synchronized (logFilesLock) {
                if(logFiles == null || logFiles.isEmpty()) {
                    initLogFiles();
                }
            }

            final LogFile currentLogFile = logFiles.get(0);

            // Bytes this record adds to the file; in the standard layout the +1 is the opening
            // brace. For body {"a":1} at time 1000 it is 6 ("l":7,) + 9 ("t":1000,) + 7 + 1 = 23,
            // exactly the bytes of {"l":7,"t":1000,"a":1} plus the newline.
            final int totalMessageSize = lengthOfLength + Utf8ByteBufferFileWriter.utf8Length(timeStampOfMessage) + bodyLength + (useStdJsonLog ? 1 : 0);

            final long newFileSize = currentLogFile.getSize() + totalMessageSize;
            // A record that would push log-0 past maxFileSize starts a new log-0 first; the record
            // itself is then written whatever its size.
            if (newFileSize > maxFileSize.getBytes()) {
                rollover(currentTime);
            }
            if(useStdJsonLog) {
                writer.write('{');
            }
            writer.write(lengthOfCurrentMessageAndLength);
            writer.write(timeStampOfMessage);
            boolean first = true;
            for(String json : data)
            {
                if(first && useStdJsonLog){
                    // remove the { for json
                    first = false;
                    writer.write(json,1);
                } else {
                    writer.write(json);
                }
            }

            // The newline ends the record; the plain N counts it, and scanFile reads it back as
            // the last body char.
            writer.write('\n');
            // Index 0 is read again instead of using currentLogFile, because a rollover above
            // replaced that entry with the new empty file.
            logFiles.get(0).addSize(totalMessageSize);
            currentTotalSize.addAndGet(totalMessageSize);
            emptyBuffer.set(false);

            // The first record written when no data is known sets both the overall oldest time and
            // log-0's start time.
            if (oldestMessage.get() == 0L) {
                oldestMessage.set(currentTime);
                currentLogFile.setStartTime(currentTime);
            }

            // Passing maxTotalSize removes old files, starting from the highest index.
            if(currentTotalSize.get() + totalMessageSize > maxTotalSize.getBytes()) {
                cleanup();
            }
        }
    }

    /**
     * Called from persist while currentFileWriteLock is held. Files are renamed from log-i to
     * log-(i+1) starting at the highest index, so each target name has already been vacated; going
     * upward would move log-0 onto log-1 before log-1 had moved.
     */
    private void rollover(long currentTime) throws IOException {
        synchronized(logFilesLock) {
            if(writer != null) {
                writer.close();
                writer = null;
            }
            //move all the files
            for(int i=logFiles.size() - 1; i >= 0; i--){
                boolean compressed = logFiles.get(i).isCompressed();
                final File file    = getFile(i, compressed);
                final File newFile = getFile(i + 1, compressed);

                if (file.renameTo(newFile)) {
                    logger.info("File renamed from {} to {}", file, newFile);
                }
            }
            // The last entry is the oldest file, so its start time becomes the overall oldest.
            oldestMessage.set(logFiles.isEmpty() ? 0l : logFiles.get(logFiles.size() - 1).getStartTime());
            // The new log-0 starts empty, at the time of the record that caused the rollover.
            logFiles.add(0, new LogFile(currentTime, 0l, false));
            writer = new Utf8ByteBufferFileWriter(currentFile, true);
            rollOverCount.incrementAndGet();
            logFileCount.set(logFiles.size());

        }
    }


    /**
     * Walks from the oldest file toward log-0, deleting files while the total is above
     * maxTotalSize. The total only falls, so once a file is kept no lower index is deleted, and
     * the remaining entries 0..k still match their file names. If the older files are not enough,
     * log-0 is deleted too, and the writer is then reopened on its name.
     */
    private void cleanup() throws IOException{
        synchronized(logFilesLock) {
            if(writer != null) {
                writer.close();
                writer = null;
            }
            //delete old files
            for(int i=logFiles.size() - 1; i >= 0; i--){
                final boolean compressed = logFiles.get(i).isCompressed();
                final File file    = getFile(i, compressed);
                if(currentTotalSize.get() > maxTotalSize.getBytes()) {
                    deleteFile(file);
                    LogFile remove = logFiles.remove(i);
                    currentTotalSize.addAndGet(-remove.getSize());
                }
            }
            oldestMessage.set(logFiles.isEmpty() ? 0l : logFiles.get(logFiles.size() - 1).getStartTime());
            writer = new Utf8ByteBufferFileWriter(currentFile, true);
            rollOverCount.incrementAndGet();
            logFileCount.set(logFiles.size());
        }

    }

    /**
     * Probes log-0, log-1 and so on until an index has neither a .json nor a .json.gz file, so a
     * gap in the numbering hides every file after it. A plain file wins when both exist. Each
     * start time comes from the file's first record, and oldestMessage ends at the last file
     * found.
     */
    private void initLogFiles() throws IOException {
        logFiles = new ArrayList<>();

        boolean exists = true;
        int index = 0;
        while (exists) {
            final File regularFile = getFile(index);
            final File compressedFile = getCompressedFile(index);
            boolean regularExists = regularFile.exists();
            boolean compressedExists = compressedFile.exists();
            exists = regularExists || compressedExists;

            if (exists) {
                final File file = regularExists ? regularFile : compressedFile;
                final long startTime = getStartTime(file);
                LogFile logFile = new LogFile(startTime, file.length(), !regularExists);
                logFiles.add(logFile);
                oldestMessage.set(startTime);
                currentTotalSize.addAndGet(logFile.getSize());
            }
            index ++;
        }

        // Only log-0, the file appended to, is checked for a trailing partial record.
        if (!logFiles.isEmpty()) {
            fixLogFile(getFile(0),logFiles.get(0));
        }

        logFileCount.set(logFiles.size());
    }


    @Override
    public int compress() throws IOException {
        int count = 0;
        synchronized(logFilesLock) {
            if(logFiles == null) {
                return 0;
            }

            for(int index = 1; index < logFiles.size(); index ++) {
                final LogFile logFile = logFiles.get(index);

                if (!logFile.isCompressed()) {
                    final File f = getFile(index);
                    if (f.exists()) {
                        final File newFile = getCompressedFile(index);
                        gzip(f, newFile);
                        deleteFile(f);
                        logFile.setCompressed(true);
                        final long oldSize = logFile.getSize();
                        final long newSize = newFile.length();
                        logFile.setFileSize(newSize);
                        currentTotalSize.addAndGet(newSize - oldSize);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public int cleanupBefore(long timestamp) throws IOException {
        int count = 0;
        synchronized(currentFileWriteLock) {
            synchronized (logFilesLock) {
                if(logFiles == null) {
                    initLogFiles();
                }
                for(int index = 0; index < logFiles.size(); index ++) {
                    if(index==0 && writer != null) {
                        writer.close();
                        writer = null;
                    }

                    final LogFile logFile = logFiles.get(index);
                    if (logFile.getStartTime() < timestamp) {
                        count += cleanupFile(logFile, index, timestamp);
                    }
                }

                currentTotalSize.set(0l);
                logFiles = null;
            }
        }
        return count;
    }

    /**
     * Returns the time of the first record in f, or 0 when it has none; the handler returns true
     * so the scan stops after that record. In the standard layout, a failure in which
     * ExceptionUtils finds a NumberFormatException deletes the file and yields 0 instead of being
     * thrown.
     */
    public long getStartTime(File f) {
        final AtomicLong result = new AtomicLong(0);
        try {
           retrieveFromFile(f, 0, Long.MAX_VALUE, (line, time, json, filter) -> {
        	   result.set(time);
        	   return true;
           },null);
        } catch(FailedToReadLogFile e) {
            if(useStdJsonLogging.get() && ExceptionUtils.containsException(e, NumberFormatException.class)) {
                FileUtils.deleteQuietly(f);
            } else {
                throw e;
            }
        }
        return result.get();
    }

    @Override
    public void close() throws IOException {
        synchronized(currentFileWriteLock) {
           if(writer !=null) {
               writer.close();
               writer = null;
           }
        }
    }

    @Override
    public void flush() throws IOException {
        if(emptyBuffer.get()){
            return;
        }
        synchronized(currentFileWriteLock) {
            if(writer != null) {
                writer.flush();
            }
            emptyBuffer.set(true);
        }
    }

    @Override
	public void retrieve(long startRange, long endRange, ContentLogEventHandler contentLogEventHandler, String includeFilter, boolean tail) throws IOException {
        flush();
        List<File> files = new ArrayList<>();
        synchronized(logFilesLock) {
            if(logFiles == null) {
                initLogFiles();
            }

            long startTime = System.currentTimeMillis();
            for(int i=0; i<logFiles.size(); i++) {
                LogFile logFile = logFiles.get(i);
                // With log-0, log-1 and log-2 starting at 300, 200 and 100, now at 400 and the
                // range 150..250: log-0 fails on 250 >= 300, log-1 passes (150 <= 300), log-2
                // passes (150 <= 200), and they are read as log-2 then log-1.
                if(startRange <= startTime && endRange >= logFile.getStartTime() ) {
                    File file = getFile(i, logFile.isCompressed());
                    files.add(0, file);
                }
                startTime = logFile.getStartTime();
            }
        }
        boolean terminate = false;
        for(Iterator<File> iterator = files.iterator() ; !terminate && iterator.hasNext(); ) {
            File file = iterator.next();
            terminate = retrieveFromFile(file, startRange, endRange,contentLogEventHandler,includeFilter);
        }
    }

    /**
     * Parses log-0 record by record and adds each complete record's byte length to validLength. A
     * short body, a bad number or any other exception marks the file corrupt. A corrupt file is
     * truncated at validLength, and its entry takes the new length.
     */
    private void fixLogFile(File f, LogFile logFile) throws IOException {
        char[] sizeStringBuffer = new char[String.valueOf(Integer.MAX_VALUE).length()];
        char[] timestampStringBuffer = new char[String.valueOf(Long.MAX_VALUE).length()];

        long validLength = 0;
        int lastMessageLength = 0;
        boolean corrupt = false;
        boolean eof = false;
        boolean useStdJsonLogging = this.useStdJsonLogging.get();

        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(f))) {
            while (bufferedInputStream.available() > -1 && !corrupt && !eof) {

                if(useStdJsonLogging) {
                    // throw away "l":
                    skipToken(bufferedInputStream, ':');
                }

                String sizeString = readToken(sizeStringBuffer, bufferedInputStream, ',');
                eof = sizeString.isEmpty();
                if (!eof) {
                    int size = Integer.parseInt(sizeString);

                    String timeStampString;
                    if(useStdJsonLogging) {
                        // throwaway "t":
                        skipToken(bufferedInputStream, ':');
                        timeStampString = readToken(timestampStringBuffer, bufferedInputStream, ',');
                    } else {
                        timeStampString = readToken(timestampStringBuffer, bufferedInputStream, ':');
                    }
                    // fails on a malformed timestamp, which marks the file as corrupt
                    Long.valueOf(timeStampString);
                    char[] chars = readChars(bufferedInputStream, size);
                    if (chars.length != size) {
                        corrupt = true;
                        continue;
                    }
                    // Counts the digits of both numbers, the body, and 2 for ',' and ':', or 11 for
                    // the brace, keys and separators in standard JSON.
                    // "4,1000:abc\n" gives 1+4+4+2 = 11 bytes.
                    lastMessageLength = sizeString.getBytes(StandardCharsets.UTF_8).length + timeStampString.getBytes(StandardCharsets.UTF_8).length + size + (useStdJsonLogging ? 11 : 2);
                    validLength += lastMessageLength;
                }
            }
        } catch (Throwable throwable) {
            corrupt = true;
        }
        if (corrupt) {
            validLength -= lastMessageLength;
            long fileSizeBeforeFix = f.length();
            // Append mode matters here: a non-appending FileOutputStream would empty the file
            // before truncate could keep the valid prefix.
            try(FileChannel outChan = new FileOutputStream(f, true).getChannel()) {
                outChan.truncate(validLength);
            }

            logFile.setFileSize(f.length());
            logger.info("Corrupt file {} truncated from {} to {} bytes", f.getAbsolutePath(),
                        fileSizeBeforeFix, validLength);
        }
    }

    /**
     * Decodes each in-range record and passes it to the handler unless the include regex finds no
     * match in it; returns true once the handler asks to stop. The message keeps its trailing
     * newline and, in the standard layout, the brace restored by scanFile.
     */
    private boolean retrieveFromFile(File f, long startRange, long endRange, ContentLogEventHandler contentLogEventHandler, String includeFilter) {

        Pattern pattern = includeFilter != null ? Pattern.compile(includeFilter) : null;

        return scanFile(f, startRange, endRange, (line, time, sizeToken, timeToken, body) -> {
            String message = utf8String(body);

            if(pattern != null && !pattern.matcher(message).find()) {
                return false;
            }

            return contentLogEventHandler.handle(line, time, message, pattern);
        });
    }


    /**
     * Copies records newer than timestamp into a temporary <name>.tempForCleanup file, rebuilding
     * each header, and counts the rest as skipped. The file changes only when something was
     * skipped: it is replaced by the copy, or deleted when nothing was kept. The copy always takes
     * the uncompressed name, so a .json.gz file comes back as .json.
     */
    private int cleanupFile(LogFile logFile, int index, long timestamp) throws IOException {
        final AtomicInteger  skipped     = new AtomicInteger();
        final AtomicBoolean copied      = new AtomicBoolean();

        final File f    = getFile(index, logFile.isCompressed());
        final File copy = new File(f.getParentFile(), f.getName() + ".tempForCleanup");
        final boolean stdJson = useStdJsonLogging.get();

        try( final Utf8ByteBufferFileWriter copyWriter = new Utf8ByteBufferFileWriter(copy)) {

            scanFile(f, Long.MIN_VALUE, Long.MAX_VALUE, (line, time, sizeToken, timeToken, body) -> {
                if (time <= timestamp) {
                    skipped.incrementAndGet();
                } else {
                    copied.set(true);
                    copyWriter.write(stdJson ? "{\"l\":" + sizeToken : sizeToken);
                    copyWriter.write(",");
                    copyWriter.write(stdJson ? "\"t\":" + timeToken : timeToken);
                    copyWriter.write(stdJson ? "," : ":");
                    // In the standard layout scanFile prepended a brace that the {"l": prefix
                    // already supplies, so it is cut off. The body still ends with its newline, so
                    // none is added.
                    copyWriter.write(stdJson ? utf8String(body).substring(1) : utf8String(body));
                }
                return false;
            });
        }

        // copyWriter has been closed by the try block by now, so the copy is complete before it is
        // moved.
        if (skipped.get() > 0) {
            if (copied.get()) {
                deleteFile(f);
                Files.move(copy.toPath(), getFile(index,false).toPath());
            } else {
                deleteFile(f);
            }
        }
        // Removes the copy when it was not moved.
        deleteFile(copy);

        return skipped.get();
    }

    /**
     * Reads records from a plain or gzipped file, chosen by the .gz suffix. Bodies whose time lies
     * in [startRange, endRange] go to the handler, and the others are skipped by their length.
     * lineNo counts records from 1, skipped ones included. Any failure other than a missing file
     * becomes FailedToReadLogFile carrying that number and the last parsed time.
     */
    private boolean scanFile(File f, long startRange, long endRange, FileLineHandler fileLineHandler) {
        char[] sizeStringBuffer       = new char[String.valueOf(Integer.MAX_VALUE).length()];
        char[] timestampStringBuffer  = new char[String.valueOf(Long.MAX_VALUE).length()];
        long   lineNo                 = 1l;

        final boolean compressed = f.getName().endsWith(".gz");
        long lastTimeStamp = 0L;
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(compressed ? new GZIPInputStream(new FileInputStream(f)) :
                                                                 new FileInputStream(f))) {


            boolean eof = false;
            boolean terminate = false;
            boolean useStdJsonLogging = this.useStdJsonLogging.get();

            while(!eof && !terminate && bufferedInputStream.available() > 0) {

                if(useStdJsonLogging) {
                    // throw away "l":
                    skipToken(bufferedInputStream, ':');
                }

                String sizeString = readToken(sizeStringBuffer, bufferedInputStream, ',');

                // An empty size token means the end of the data.
                eof = sizeString.isEmpty();

                if(!eof ) {
                    int size = Integer.parseInt(sizeString);

                    String timeStampString;
                    if(useStdJsonLogging) {
                        // throwaway "t":
                        skipToken(bufferedInputStream, ':');
                        timeStampString = readToken(timestampStringBuffer, bufferedInputStream, ',');
                    } else {
                        timeStampString = readToken(timestampStringBuffer, bufferedInputStream, ':');
                    }

                    long  timestamp = Long.parseLong(timeStampString);
                    lastTimeStamp = timestamp;

                    if (startRange <= timestamp && timestamp <= endRange) {

                        char[] chars;
                        if(useStdJsonLogging) {
                            // add to the array the prefix char { to build a valid full json
                            chars = readChars(bufferedInputStream, size, '{');
                        } else {
                            chars = readChars(bufferedInputStream, size);
                        }

                        terminate = fileLineHandler.handle(lineNo, timestamp, sizeString, timeStampString, chars);
                    } else {
                        // Out-of-range bodies are consumed unread so that the next header lines
                        // up.
                        skip(bufferedInputStream, size);
                    }

                    lineNo++;
                }
            }

            return terminate;

        } catch (FileNotFoundException throwable) {
            //not a problem, just cleaned up due to rollover
            return false;
        } catch (Throwable throwable) {
            throw new FailedToReadLogFile(throwable, f, lineNo, lastTimeStamp);
        }
    }

    private char[] readChars(InputStream bufferedReader, int length) throws IOException {
        // The 0x00 char means no prefix.
        return readChars(bufferedReader, length, (char) 0x00);
    }

    /**
     * Inverse of {@link Utf8ByteBufferFileWriter}, which encodes each char on its own in 1-3
     * bytes (surrogates too), so body holds one byte per element.
     */
    private static String utf8String(char[] body) {
        // Two-byte example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, which is é. A lead byte whose
        // continuation bytes are cut off at the end is kept as a single char.
        final StringBuilder sb = new StringBuilder(body.length);
        for (int i = 0; i < body.length; i++) {
            final int b = body[i] & 0xFF;
            if (b >= 0xE0 && i + 2 < body.length) {
                sb.append((char) (((b & 0x0F) << 12) | ((body[++i] & 0x3F) << 6) | (body[++i] & 0x3F)));
            } else if (b >= 0xC0 && i + 1 < body.length) {
                sb.append((char) (((b & 0x1F) << 6) | (body[++i] & 0x3F)));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /**
     * Stores each byte as one char after the optional prefix, so the array holds raw UTF-8 bytes
     * for utf8String. A shorter array comes back when the stream ends early, which fixLogFile
     * treats as a cut-off record.
     */
    private char[] readChars(InputStream bufferedReader, int length, char extraFirstChar) throws IOException {
        char[] bodyChars;
        int read;
        int idx = 0;
        if(extraFirstChar != 0x00) {
            // add extra char to the buffer at the start
            length += 1;
            bodyChars = new char[length];
            bodyChars[idx++] = extraFirstChar;
        } else {
            bodyChars = new char[length];
        }

        read = bufferedReader.read();

        while (read != -1 && idx < length) {
            final char c = (char)read;
            bodyChars[idx++] = c;
            // Reading only while slots remain leaves the next record's first byte in the stream.
            if(idx < length) {
                read = bufferedReader.read();
            }
        }
        if (idx == length) {
            return bodyChars;
        }
        return Arrays.copyOf(bodyChars, idx);
    }

    /**
     * Consumes up to length bytes and stops early at the end of the stream; like readChars, it
     * never reads past the body.
     */
    private void skip(InputStream bufferedReader, int length) throws IOException {
        int read;
        int idx  = 0;

        //read body
        read = bufferedReader.read();
        while (read != -1 && idx < length) {
            idx++;
            if(idx < length) {
                read = bufferedReader.read();
            }
        }
    }

    /**
     * Discards bytes up to and including the first token byte, or to the end of the stream; used
     * to drop the "l": and "t": keys.
     */
    private void skipToken(InputStream bufferedInputStream, char token) throws IOException {
        int next;
        boolean terminate;
        do
        {
            next = bufferedInputStream.read();
            terminate = next == token || next == -1;
        } while(!terminate);
    }

    /**
     * Collects bytes up to the token, which is consumed but not returned, and gives an empty
     * string at an immediate end of stream. The buffers hold the digits of Integer.MAX_VALUE (10)
     * or Long.MAX_VALUE (19), and collection also stops when the buffer is full.
     */
    private String readToken(char[] buffer, InputStream bufferedInputStream, char token) throws IOException {
        int idx = 0;
        int next;
        boolean terminate;

        do {
            next = bufferedInputStream.read();

            terminate = next == token || next == -1 || idx >= buffer.length;
            if(!terminate) {
                buffer[idx++] = (char)next;
            }
        } while(!terminate);

        return new String(buffer, 0, idx);
    }

    /**
     * Per-record callback of scanFile, where returning true stops the scan; body holds raw bytes
     * including the trailing newline.
     */
    private interface FileLineHandler{
        boolean handle(long lineNo, long time, String sizeToken, String timeToken, char[] body) throws IOException;
    }

    /**
     * Maps a list index to its file name; for example, index 3 gzipped is log-3.json.gz.
     */
    public File getFile(int index, boolean compressed) {
        return compressed ? getCompressedFile(index) : getFile(index);
    }

    public File getFile(int index) {
        return new File(directory, BASE_FILE_NAME +"-"+ index +".json");
    }

    public File getCompressedFile(int index) {
        return new File(directory, BASE_FILE_NAME +"-"+ index +".json.gz");
    }

    @Override
    public SizeConfig getMaxFileSize() {
        return maxFileSize;
    }

    @Override
    public SizeConfig getMaxTotalSize() {
        return maxTotalSize;
    }

    @Override
    public long getCurrentTotalSize() throws IOException {
        // Loads the file list from disk on first use, so the total covers files that already
        // exist.
        initIfNeeded();
        return currentTotalSize.get();
    }

    private void initIfNeeded() throws IOException {
        synchronized(logFilesLock) {
            if(logFiles == null) {
                initLogFiles();
            }
        }
    }

    @Override
    public void wipe() throws IOException {
        synchronized(currentFileWriteLock) {
            synchronized (logFilesLock) {
                if(writer!=null) {
                    writer.close();
                    writer = null;
                }
                if(directory.exists()) {
                    final File[] files = directory.listFiles();

                    if(files != null) {
                        for (File file : files) {
                            deleteFile(file);
                        }
                    }
                }
                currentTotalSize.set(0l);
                oldestMessage.set(0l);
                logFiles = null;
            }
        }
    }

    private void deleteFile(File file) {
        Guards.swallow(() -> Files.delete(file.toPath()));
    }


    @Override
    public Date getOldestMessage() throws IOException {
        initIfNeeded();
        final long timestamp = oldestMessage.get();
        // 0 means no message is known, and it is returned as null.
        return timestamp == 0l ? null : new Date(timestamp);
    }

    /**
     * Writes a gzip copy of input to output in 4 KiB reads, replacing any existing output; finish
     * writes the gzip trailer. The input stays in place, and compress deletes it.
     */
    public void gzip(File input, File output) throws IOException {
        try (FileInputStream fis = new FileInputStream(input);
             FileOutputStream out = new FileOutputStream(output, false);) {


            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                byte[] buf = new byte[GZIP_BUFFER_SIZE];

                int len;
                while ((len = fis.read(buf)) > 0) {
                  zip.write(buf, 0, len);
                  zip.flush();
                }
                zip.finish();
            }
            out.flush();
        }
    }

    @Override
    public List<StructuredInfo> getFileInfos() {
        // Snapshot taken under the lock; it is empty when the list is not loaded. Entry i gets i
        // as its number, matching log-i.
        final List<StructuredInfo> infos = new ArrayList<>();

        synchronized (logFilesLock) {
            if(logFiles != null) {
                int i=0;
                for(LogFile logFile : logFiles) {
                    infos.add(logFile.toMap(i++));
                }
            }
        }
        return infos;
    }

    public int getFileCount() {
        // The count as of the last scan, rollover or cleanup.
        return logFileCount.get();
    }

}
