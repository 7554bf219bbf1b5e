package com.prisanex.codeviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * run holds this object's monitor for the whole load except inside its wait calls, so wakeUp can
 * only get in while the loader is parked.
 */
class HighlightLoader extends Thread {

    private final CodeViewerFragment fragment;

    /**
     * Null until a load fails; then it holds the message, or "out of memory.", that
     * ViewMessageHandler shows for message 3.
     */
    String error = null;

    /**
     * Collects an identifier made of lastChar plus the characters starting at current. It writes
     * the identifier in a keyword span only if it exactly and case-sensitively matches a word
     * listed under its first letter; otherwise it is written plain. readNumber passes the letter
     * after a lone 0 as lastChar, so "0xor" gives a number 0 followed by the keyword "xor". It
     * appends to html directly, so a word never causes a chunk split.
     */
    private void highlightWord(String lastChar) throws CharsetException, IOException {
        StringBuilder sb = new StringBuilder(lastChar);
        // After a prefix, current joins the word only if it continues it, so "0x" before a line
        // end keeps the line end.
        while (sb.length() == 0 || ViewHelper.isIdentifierStart(current) || ViewHelper.isDigit(current)) {
            sb.append(current);
            current = nextChar();
        }
        String word = sb.toString();
        boolean highlight = false;
        // The first letter selects the short list to compare against; a first letter with no case
        // leaves the word plain.
        switch (word.charAt(0)) {
            case 'a':
                if (word.compareTo("abstract") == 0 || word.compareTo("alignas") == 0
                    || word.compareTo("alignof") == 0 || word.compareTo("and") == 0
                    || word.compareTo("and_eq") == 0 || word.compareTo("as") == 0
                    || word.compareTo("asm") == 0 || word.compareTo("assert") == 0
                    || word.compareTo("auto") == 0)
                    highlight = true;
                break;
            case 'b':
                if (word.compareTo("base") == 0 || word.compareTo("bitand") == 0
                    || word.compareTo("bitor") == 0 || word.compareTo("bool") == 0
                    || word.compareTo("boolean") == 0 || word.compareTo("break") == 0
                    || word.compareTo("byte") == 0)
                    highlight = true;
                break;
            case 'c':
                if (word.compareTo("case") == 0 || word.compareTo("catch") == 0
                    || word.compareTo("char") == 0 || word.compareTo("char16_t") == 0
                    || word.compareTo("char32_t") == 0 || word.compareTo("checked") == 0
                    || word.compareTo("class") == 0 || word.compareTo("compl") == 0
                    || word.compareTo("const") == 0 || word.compareTo("const_cast") == 0
                    || word.compareTo("constexpr") == 0 || word.compareTo("continue") == 0)
                    highlight = true;
                break;
            case 'd':
                if (word.compareTo("decimal") == 0 || word.compareTo("decltype") == 0
                    || word.compareTo("default") == 0 || word.compareTo("delegate") == 0
                    || word.compareTo("delete") == 0 || word.compareTo("do") == 0
                    || word.compareTo("double") == 0 || word.compareTo("dynamic_cast") == 0)
                    highlight = true;
                break;
            case 'e':
                if (word.compareTo("else") == 0 || word.compareTo("enum") == 0
                    || word.compareTo("event") == 0 || word.compareTo("explicit") == 0
                    || word.compareTo("export") == 0 || word.compareTo("extends") == 0
                    || word.compareTo("extern") == 0)
                    highlight = true;
                break;
            case 'f':
                if (word.compareTo("false") == 0 || word.compareTo("final") == 0
                    || word.compareTo("finally") == 0 || word.compareTo("fixed") == 0
                    || word.compareTo("float") == 0 || word.compareTo("for") == 0
                    || word.compareTo("foreach") == 0 || word.compareTo("friend") == 0)
                    highlight = true;
                break;
            case 'g':
                if (word.compareTo("goto") == 0)
                    highlight = true;
                break;
            case 'i':
                if (word.compareTo("if") == 0 || word.compareTo("implements") == 0
                    || word.compareTo("implicit") == 0 || word.compareTo("import") == 0
                    || word.compareTo("in") == 0 || word.compareTo("inline") == 0
                    || word.compareTo("instanceof") == 0 || word.compareTo("int") == 0
                    || word.compareTo("interface") == 0 || word.compareTo("internal") == 0
                    || word.compareTo("is") == 0)
                    highlight = true;
                break;
            case 'l':
                if (word.compareTo("lock") == 0 || word.compareTo("long") == 0)
                    highlight = true;
                break;
            case 'm':
                if (word.compareTo("mutable") == 0)
                    highlight = true;
                break;
            case 'n':
                if (word.compareTo("namespace") == 0 || word.compareTo("native") == 0
                    || word.compareTo("new") == 0 || word.compareTo("noexcept") == 0
                    || word.compareTo("not") == 0 || word.compareTo("not_eq") == 0
                    || word.compareTo("null") == 0 || word.compareTo("nullptr") == 0)
                    highlight = true;
                break;
            case 'o':
                if (word.compareTo("object") == 0 || word.compareTo("operator") == 0
                    || word.compareTo("or") == 0 || word.compareTo("or_eq") == 0
                    || word.compareTo("out") == 0 || word.compareTo("override") == 0)
                    highlight = true;
                break;
            case 'p':
                if (word.compareTo("package") == 0 || word.compareTo("params") == 0
                    || word.compareTo("private") == 0 || word.compareTo("protected") == 0
                    || word.compareTo("public") == 0)
                    highlight = true;
                break;
            case 'r':
                if (word.compareTo("readonly") == 0 || word.compareTo("ref") == 0
                    || word.compareTo("register") == 0 || word.compareTo("reinterpret_cast") == 0
                    || word.compareTo("return") == 0)
                    highlight = true;
                break;
            case 's':
                if (word.compareTo("sbyte") == 0 || word.compareTo("sealed") == 0
                    || word.compareTo("short") == 0 || word.compareTo("signed") == 0
                    || word.compareTo("sizeof") == 0 || word.compareTo("stackalloc") == 0
                    || word.compareTo("static") == 0 || word.compareTo("static_assert") == 0
                    || word.compareTo("static_cast") == 0 || word.compareTo("strictfp") == 0
                    || word.compareTo("string") == 0 || word.compareTo("struct") == 0
                    || word.compareTo("super") == 0 || word.compareTo("switch") == 0
                    || word.compareTo("synchronized") == 0)
                    highlight = true;
                break;
            case 't':
                if (word.compareTo("template") == 0 || word.compareTo("this") == 0
                    || word.compareTo("thread_local") == 0 || word.compareTo("throw") == 0
                    || word.compareTo("throws") == 0 || word.compareTo("transient") == 0
                    || word.compareTo("true") == 0 || word.compareTo("try") == 0
                    || word.compareTo("typedef") == 0 || word.compareTo("typeid") == 0
                    || word.compareTo("typename") == 0 || word.compareTo("typeof") == 0)
                    highlight = true;
                break;
            case 'u':
                if (word.compareTo("uint") == 0 || word.compareTo("ulong") == 0
                    || word.compareTo("unchecked") == 0 || word.compareTo("union") == 0
                    || word.compareTo("unsafe") == 0 || word.compareTo("unsigned") == 0
                    || word.compareTo("ushort") == 0 || word.compareTo("using") == 0)
                    highlight = true;
                break;
            case 'v':
                if (word.compareTo("var") == 0 || word.compareTo("virtual") == 0
                    || word.compareTo("void") == 0 || word.compareTo("volatile") == 0)
                    highlight = true;
                break;
            case 'w':
                if (word.compareTo("wchar_t") == 0 || word.compareTo("while") == 0)
                    highlight = true;
                break;
            case 'x':
                if (word.compareTo("xor") == 0 || word.compareTo("xor_eq") == 0)
                    highlight = true;
                break;
            default:
        }
        if (highlight) {
            html.append("<span class=\"keyword\">");
            html.append(sb);
            html.append("</span>");
        } else {
            html.append(sb);
        }
    }

    private long openSource() throws IOException {
        InputStream inputStream;
        String charsetName;
        long result;
        File inputFile = null;
        if (fragment.path.startsWith("content://")) {
            Uri uri = Uri.parse(fragment.path);
            ContentResolver resolver = fragment.activity.getContentResolver();
            charsetName = this.detectCharset(resolver.openInputStream(uri));
            inputStream = resolver.openInputStream(uri);
            String[] projection = new String[] { OpenableColumns.DISPLAY_NAME };
            Cursor cursor = null;
            try {
                // A failed name query is ignored; the file still loads under its previous title.
                cursor = resolver.query(uri, projection, null, null, null);
            } catch (Throwable e) {}
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The display name becomes the title, and message 5 makes the activity
                        // show it.
                        fragment.title = cursor.getString(0);
                        sendMessage(5, 0);
                    }
                } catch (Throwable e) {}
                cursor.close();
            }
        } else if (fragment.path.contains("///")) {
            String[] parts = fragment.path.split("///");
            // The archive stays open in zipFile until run's finally block, because the entry
            // stream reads from it.
            zipFile = fragment.activity.openZipFile(parts[0]);
            ZipEntry zipEntry = zipFile.getEntry(parts[1]);
            charsetName = this.detectCharset(zipFile.getInputStream(zipEntry));
            inputStream = zipFile.getInputStream(zipEntry);
        } else {
            inputFile = new File(fragment.path);
            charsetName = this.detectCharset(new FileInputStream(inputFile));
            inputStream = new FileInputStream(inputFile);
        }
        if (inputStream == null) {
            result = 0;
        } else {
            // With no detected charset, ISO-8859-1 is used; it maps each byte to one char, so
            // decoding cannot fail on arbitrary bytes.
            reader = new InputStreamReader(inputStream, charsetName == null ? "ISO-8859-1" : charsetName);
            html.setLength(0);
            // available() only estimates what can be read without blocking, so progress for URIs
            // and archive entries is approximate.
            result = inputFile == null ? inputStream.available() : inputFile.length();
        }
        return result;
    }

    /**
     * Sends message 0 so the UI builds the empty page, then waits for wakeUp before reading. The
     * dispatch loop has no exit of its own: it ends when readRaw throws CharsetException (at end
     * of input or after requestStop or requestCancel) or when an error is thrown. Afterwards,
     * state 1 returns without sending anything more. Otherwise, message 3 reports an error, or the
     * last chunk is published with message 1 followed by message 6; in both of those cases message
     * 4 is sent last.
     */
    @Override
    public synchronized void run() {
        if (fragment.path == null) {
            return;
        }
        Looper.prepare();
        state = 0;
        current = '\0';
        sendMessage(0, 0);
        try {
            // Blocks until wakeUp; an interrupt also lets loading start.
            wait();
        } catch (InterruptedException e) {}
        // Only an OutOfMemoryError keeps this default; other failures replace it with their own
        // message.
        String error = "out of memory.";
        try {
            // A tab is written as tabWidth spaces inside a span of class t, built once per load.
            tabText = makeIndent(fragment.activity.navigationState.tabWidth, true);
            startTime = System.currentTimeMillis();
            totalSize = openSource();
            reading = true;
            // Primes the one-character lookahead that every read* helper and highlightWord expect
            // to find in current.
            current = nextChar();
            beginTable();
            // Read text
            for (;;) {
                if (current == '/') {
                    // afterSlash keeps the char after a '/', so a lone slash emits '/' and then
                    // continues with that char without reading it again.
                    afterSlash = nextChar();
                    if (afterSlash == '*') {
                        readBlockComment();
                    } else if (afterSlash == '/') {
                        readLineComment();
                    } else {
                        emit(current);
                        current = afterSlash;
                    }
                } else if (current == '"') {
                    readStringLiteral();
                } else if (current == '\'') {
                    readCharLiteral();
                } else if (current == '#' || current == '@') {
                    readPragma();
                } else if (ViewHelper.isIdentifierStart(current)) {
                    highlightWord("");
                } else if (ViewHelper.isDigit(current)) {
                    readNumber();
                } else {
                    emit(current);
                    current = nextChar();
                }
            }
        } catch (CharsetException e) {
            // Without a stop or cancel, a character still held in current when the exception came
            // is appended unescaped.
            if (state == 0 && current != '\0') {
                html.append(current);
            }
        } catch (IOException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            this.error = error;
        } catch (OutOfMemoryError e) {
            // Use default string
            this.error = error;
        } catch (Throwable e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            this.error = error;
        } finally {
            // readRaw closes the reader at the end and on a stop or cancel, but not on an error. An
            // archive stays open while its entry is read.
            try {
                if (reader != null) reader.close();
                if (zipFile != null) zipFile.close();
            } catch (IOException e) {}
        }
        // Done loading
        if (state == 1) return;
        if (this.error != null) {
            sendMessage(3, 0);
        } else {
            // Closes the row opened by beginTable or by the last newline, and then the table.
            html.append("</pre></td></tr></table>");
            // After a cancel, the partial text is kept and a red notice is added below it.
            if (state == 2) {
                html.append("<p><pre> <small style=\"color:white;background-color:red\"> Loading canceled by user\u2026 </small></pre></p>");
            }
            // The lock guards htmlLines, which startNewTable also writes for each earlier chunk.
            synchronized (fragment.htmlLines) {
                fragment.htmlLines[0] = html.toString();
            }
            html.setLength(0);
            sendMessage(1, 0);
            // Save the directory of current file
            String dir = fragment.path;
            // E.g. "/sdcard/src.zip///lib/a.c" becomes "/sdcard/src.zip" and then "/sdcard", which
            // is saved as last_path if it is a directory.
            if (dir.contains("///")) dir = dir.split("///")[0];
            int slash = dir.lastIndexOf('/');
            if (slash != -1) dir = dir.substring(0, slash);
            if (ViewHelper.isDirectory(dir)) {
                try {
                    SharedPreferences.Editor pref = fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
                    pref.putString("last_path", dir);
                    pref.apply();
                } catch (Exception e) {}
            }
            // Message 6 is queued after the final chunk's message 1, so it is handled after that
            // chunk's update.
            sendMessage(6, 0);
        }
        sendMessage(4, 0);
    }

    /**
     * Flushes the current chunk and starts the next. It closes any open comment or string span and
     * the table, publishes the text in htmlLines[0], opens a new table whose first row uses class
     * b, posts message 1 and then waits for wakeUp, so only one chunk is pending at a time.
     * atLineStart false means the split fell inside a line, so that first row gets no line number.
     */
    private void startNewTable(boolean atLineStart) {
        this.atLineStart = atLineStart;
        if (inComment || inString) {
            html.append("</span>");
        }
        html.append("</pre></td></tr></table>");
        synchronized (fragment.htmlLines) {
            fragment.htmlLines[0] = html.toString();
        }
        html.setLength(0);
        html.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td align=\"right\"><pre>");
        beginLine(true);
        sendMessage(1, 0);
        try {
            // Waits here, releasing the monitor held by run, until the UI calls wakeUp.
            wait();
        } catch (InterruptedException e) {}
        // Scales the elapsed time up to an estimated total load time. E.g. totalSize 1,000,000 and
        // bytesRead 250,000 after 400 ms give 25% and an estimate of 1,600 ms, so message 2
        // carries 25. Loads estimated at 1 s or less show no progress, and a percent equal to the
        // last one sent is skipped.
        if (totalSize > 0 && bytesRead > 0) {
            int percent = (int) (bytesRead * 100L / totalSize);
            long total = System.currentTimeMillis() - startTime;
            total = total * totalSize / bytesRead;
            if (lastPercent != percent && total > 1000L) {
                lastPercent = percent;
                sendMessage(2, percent);
            }
        }
        // Reopens the spans closed above, so a comment or string split across chunks keeps its
        // color.
        if (inComment) {
            html.append("<span class=\"comment\">");
        }
        if (inString) {
            html.append("<span class=\"string\">");
        }
    }

    /**
     * lastPercent starts at -1 so the first computed percent always differs from it; line numbers
     * start at 1.
     */
    HighlightLoader(CodeViewerFragment fragment) {
        this.fragment = fragment;
        html = new StringBuilder();
        buffer = new char[4096];
        bufferPos = bufferLength = 0;
        bytesRead = 0;
        lastPercent = -1;
        inComment = inString = false;
        atLineStart = true;
        lineNumber = 1;
    }

    /**
     * Returns count spaces, wrapped in a span of class t when tag is true; e.g. 4 with tag gives
     * four spaces inside that span. A count of 0 or less gives no spaces.
     */
    static String makeIndent(int count, boolean tag) {
        StringBuilder sb = new StringBuilder();
        if (tag) sb.append("<span class=\"t\">");
        for (int i = 0; i < count; ++i) {
            sb.append(' ');
        }
        if (tag) sb.append("</span>");
        return sb.toString();
    }

    /**
     * Feeds at most 16 blocks of 4096 bytes (64 KiB) into the detector, stopping early at end of
     * stream or when isDone() returns true. Returns what the callback left in charset[0], or null
     * on any error. The stream is closed afterwards.
     */
    private String detectCharset(InputStream is) {
        try {
            final String[] charset = {null};
            byte[] buffer = new byte[4096];
            int len = is.read(buffer);
            UniversalDetector charsetDetector = new UniversalDetector(new CharsetSetterWithOwner(this, charset));
            for (int i = 16; i > 0; --i) {
                if (len <= 0 || charsetDetector.isDone()) break;
                charsetDetector.handleData(buffer, 0, len);
                len = is.read(buffer);
            }
            charsetDetector.dataEnd();
            return charset[0];
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Runs the detector on the string's chars encoded as ISO-8859-1, which turns each char below
     * 256 back into that byte value. The result is what SingleCharsetSetter stores in charset[0];
     * it stays null unless the callback sets it.
     */
    static String charsetOf(String test) {
        final String[] charset = {null};
        byte[] buffer = test.getBytes(Charset.forName("ISO-8859-1"));
        UniversalDetector charsetDetector = new UniversalDetector(new SingleCharsetSetter(charset));
        charsetDetector.handleData(buffer, 0, buffer.length);
        charsetDetector.dataEnd();
        return charset[0];
    }

    /**
     * Set just before the first character is read and cleared at the first end of input. While
     * false, emit writes nothing and the next readRaw throws.
     */
    private boolean reading;

    /**
     * The chunk being built; emit's size checks decide when startNewTable publishes it and starts
     * over.
     */
    private final StringBuilder html;
    private final char[] buffer;

    /**
     * Next unread index and fill count of buffer. Equal values mean a refill is due, and a
     * bufferLength of -1 marks end of input.
     */
    private int bufferPos, bufferLength;

    private InputStreamReader reader;
    private ZipFile zipFile;

    /**
     * A totalSize of 0 turns progress reporting off.
     */
    private long totalSize, startTime;
    /**
     * Sum of the counts returned by reader.read, which are chars; compared with totalSize for
     * progress.
     */
    private long bytesRead;
    private int lastPercent;

    /**
     * 0 while loading, 1 after requestStop, 2 after requestCancel; readRaw checks it on every
     * character.
     */
    private int state;

    /**
     * Lookahead holding the char the main loop and helpers examine next; it is '\0' at end of
     * input.
     */
    private char current;
    private char afterSlash;

    /**
     * Tell which span is open, so row and chunk breaks can close it and reopen it on the next row.
     */
    private boolean inComment, inString;
    /**
     * False only between a split inside a line and the next beginLine, which then writes an
     * unnumbered row.
     */
    private boolean atLineStart;
    /**
     * Number for the next numbered row.
     */
    private long lineNumber;
    private String tabText;

    /**
     * Writes one character HTML-escaped and decides where chunks split. A split happens at a space
     * once html reaches 400,000 chars, at a newline from 20,000, at any other control char past
     * 200,000, and after any character past 800,000. Only a split at a newline starts a new
     * numbered line; the others continue the current line in an unnumbered row.
     */
    private void emit(char c) {
        if (!reading) {
            return;
        }
        switch (c) {
            case '&':
                html.append("&amp;");
                break;
            case '<':
                html.append("&lt;");
                break;
            case '>':
                html.append("&gt;");
                break;
            // Whitespaces
            case ' ':
                if (html.length() >= 400_000) {
                    startNewTable(false);
                } else {
                    html.append(c);
                }
                break;
            case '\n':
                if (html.length() >= 20_000) {
                    // From 20,000 chars on, a newline ends the whole chunk instead of only the
                    // row.
                    startNewTable(true);
                } else {
                    // Spans cannot cross table cells, so an open comment or string span is closed
                    // before the row ends and reopened in the new row.
                    if (inComment || inString) {
                        html.append("</span>");
                    }
                    html.append("</pre></td></tr><tr><td align=\"right\"><pre>");
                    beginLine(false);
                    if (inComment) {
                        html.append("<span class=\"comment\">");
                    }
                    if (inString) {
                        html.append("<span class=\"string\">");
                    }
                }
                break;
            case '\t':
                html.append(tabText);
                break;
            default:
                // Characters at or below space that get here are not written, but past 200,000
                // chars one still ends the chunk.
                if (c > ' ') {
                    html.append(c);
                } else if (html.length() > 200_000) {
                    startNewTable(false);
                }
        }
        // Hard cap, so text without spaces or newlines still splits once the chunk passes 800,000
        // chars.
        if (html.length() > 800_000) startNewTable(false);
    }

    /**
     * Posts to fragment.handler with the code in arg1 and a value in arg2; codes 0 to 6 match the
     * cases ViewMessageHandler.handleMessage handles.
     */
    private void sendMessage(int type, int value) {
        Message msg = new Message();
        msg.arg1 = type;
        msg.arg2 = value;
        fragment.handler.sendMessage(msg);
    }

    /**
     * Starts a row: the number cell, a one-space gap cell, and the opening of the code cell with
     * class c. The number span gets class b in the first row of a table and a otherwise. When
     * atLineStart is false, it writes an unnumbered cell instead and sets atLineStart back to
     * true.
     */
    private void beginLine(boolean append) {
        if (atLineStart) {
            html.append("<span class=\"lines\"><span class=\"");
            html.append(append ? "b" : "a");
            html.append("\"> ");
            html.append(lineNumber++);
        } else {
            html.append("<span><span class=\"");
            html.append(append ? "b" : "a");
            html.append("\">");
            atLineStart = true;
        }
        html.append("</span> </span>");
        html.append("</pre></td><td><pre> </pre></td><td><pre class=\"c\">");
    }

    /**
     * Starts the first chunk: empties html, opens the table and writes the first numbered row.
     */
    private void beginTable() {
        html.setLength(0);
        html.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td align=\"right\"><pre>");
        beginLine(true);
    }

    /**
     * Writes an integer literal in a number span: 0x or 0X with hex digits, 0b or 0B with 0s and
     * 1s, or a run of decimal digits. E.g. "0x1F" is one number; "0b102" gives "0b10" and then "2"
     * on the next loop pass; "10L" gives 10 followed by the word "L"; "1.5" gives 1, a plain '.',
     * then 5.
     */
    private void readNumber() throws CharsetException, IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(current);
        if (current == '0') {
            current = nextChar();
            if (current == 'X' || current == 'x') {
                char x = current;
                current = nextChar();
                if (ViewHelper.isHexDigit(current)) {
                    sb.append(x);
                    while (ViewHelper.isHexDigit(current)) {
                        sb.append(current);
                        current = nextChar();
                    }
                } else {
                    // A 0 not followed by a digit of its base is written alone, and the letter
                    // starts a word: "0xyz" gives 0 and then the word "xyz".
                    html.append("<span class=\"number\">0</span>");
                    highlightWord("" + x);
                    return;
                }
            } else if (current == 'B' || current == 'b') {
                char b = current;
                current = nextChar();
                if (current == '0' || current == '1') {
                    sb.append(b);
                    while (current == '0' || current == '1') {
                        sb.append(current);
                        current = nextChar();
                    }
                } else {
                    html.append("<span class=\"number\">0</span>");
                    highlightWord("" + b);
                    return;
                }
            } else {
                while (ViewHelper.isDigit(current)) {
                    sb.append(current);
                    current = nextChar();
                }
            }
        } else {
            while (true) {
                current = nextChar();
                if (!ViewHelper.isDigit(current)) break;
                sb.append(current);
            }
        }
        if (sb.length() > 0) {
            html.append("<span class=\"number\">");
            html.append(sb);
            html.append("</span>");
        } else {
            html.append(sb);
        }
    }

    private void readBlockComment() throws CharsetException, IOException {
        html.append("<span class=\"comment\">");
        inComment = true;
        emit(current);
        emit(afterSlash);
        // The opening '*' does not count towards the closing "*/"
        char last;
        do {
            last = current;
            current = nextChar();
            emit(current);
        } while (current != '/' || last != '*');
        // Steps past the closing '/' so the main loop resumes after the comment.
        current = nextChar();
        inComment = false;
        html.append("</span>");
    }

    /**
     * Writes from "//" to the end of the line inside a comment span. A line ending in a backslash
     * carries the comment onto the next row.
     */
    private void readLineComment() throws CharsetException, IOException {
        html.append("<span class=\"comment\">");
        inComment = true;
        emit(current);
        emit(afterSlash);
        char last = current;
        // The terminating newline is left for the caller to emit
        while (true) {
            current = nextChar();
            if (current == '\n' && last != '\\') {
                break;
            }
            last = current;
            emit(current);
        }
        inComment = false;
        html.append("</span>");
    }

    private void readPragma() throws CharsetException, IOException {
        StringBuilder sb = new StringBuilder();
        do {
            sb.append(current);
            current = nextChar();
        } while (ViewHelper.isIdentifierStart(current));
        if (sb.length() > 1) {
            html.append("<span class=\"pragma\">");
            html.append(sb);
            html.append("</span>");
        } else {
            html.append(sb);
        }
    }

    /**
     * Writes a character literal inside a string span, up to the first quote not right after a
     * backslash, or up to an unescaped newline. The terminating character is emitted while
     * inString is still true, so a literal cut off by a newline leaves an empty string span on the
     * next row. E.g. '\'' ends at its last quote.
     */
    private void readCharLiteral() throws CharsetException, IOException {
        html.append("<span class=\"string\">");
        inString = true;
        do {
            char last = current;
            emit(current);
            current = nextChar();
            if (current == '\'' && last != '\\') {
                break;
            }
            if (current == '\n' && last != '\\') {
                break;
            }
        } while (true);
        emit(current);
        current = nextChar();
        inString = false;
        html.append("</span>");
    }

    /**
     * Scans like readCharLiteral with '"' as the delimiter. "" ends at its second char, because
     * the char before it is the opening quote, not a backslash.
     */
    private void readStringLiteral() throws CharsetException, IOException {
        html.append("<span class=\"string\">");
        inString = true;
        do {
            char last = current;
            emit(current);
            current = nextChar();
            if (current == '"' && last != '\\') {
                break;
            }
            if (current == '\n' && last != '\\') {
                break;
            }
        } while (true);
        emit(current);
        current = nextChar();
        inString = false;
        html.append("</span>");
    }

    private char nextChar() throws CharsetException, IOException {
        char res = readRaw();
        if (res == '\0') {
            return '\0';
        }
        // Drop control characters except newline and tab, so carriage returns never reach emit. A
        // '\0' in the data met while skipping is skipped too, but end of input right after a
        // control character returns '\0', as it does after any other character.
        while (res < ' ' && res != '\n' && res != '\t' && reading) {
            res = readRaw();
        }
        return res;
    }

    /**
     * Returns the next decoded char, refilling the 4096-char buffer when it is used up. The first
     * time end of input is seen, it clears reading and returns '\0'. Any read after that, or any
     * read once state is nonzero, closes the reader and throws CharsetException, which run treats
     * as the end of loading.
     */
    private char readRaw() throws CharsetException, IOException {
        if (bufferPos == bufferLength) {
            bufferLength = reader.read(buffer);
            bytesRead += bufferLength;
            bufferPos = 0;
        }
        if (bufferLength == -1 || state > 0) {
            if (bufferLength == -1) {
                bytesRead -= bufferLength;
            }
            if (state != 0 || !reading) {
                reader.close();
                throw new CharsetException(null);
            } else {
                reading = false;
                return '\0';
            }
        }
        return buffer[bufferPos++];
    }

    /**
     * Asks the loader to stop but keep the partial text with a cancel notice. Returns false and
     * changes nothing if a stop or cancel is already set. Takes effect at the next readRaw.
     */
    public boolean requestCancel() {
        if (state > 0) {
            return false;
        }
        state = 2;
        return true;
    }

    /**
     * Asks the loader to stop and discard its output; unlike requestCancel, it overrides an
     * earlier cancel.
     */
    public void requestStop() {
        state = 1;
    }

    /**
     * Resumes the loader from the wait in run after message 0 or from the wait in startNewTable
     * after a chunk. Because the loader holds the monitor except while waiting, a call made while
     * it is reading blocks until it next waits and then wakes it.
     */
    public synchronized void wakeUp() {
        notify();
    }
}
