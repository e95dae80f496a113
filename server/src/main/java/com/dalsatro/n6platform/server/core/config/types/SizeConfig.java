/*
 * Holds a byte count parsed from text such as "10 MB" or "2 GiB" and prints it back in the largest
 * unit that divides it evenly. set(String) parses the number and unit and records whether the unit
 * was decimal or binary. It then hands the byte count to setSize, which runs validators before
 * storing the count and then gives listeners a callback that restores the previous count. The
 * binary flag chooses the unit family toString uses, so equalsTo, which compares printed forms,
 * depends on it, while compareTo looks only at bytes.
 */
package com.dalsatro.n6platform.server.core.config.types;

import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.util.basic.StringUtils;
import lombok.val;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SizeConfig extends Config<Long> implements Comparable<SizeConfig> {

    /**
     * Decimal multipliers (powers of 1000) back the units B, kB, MB, GB and TB; the KiB to TiB
     * constants below are powers of 1024.
     */
    public static final long Kb = 1000L;                //Kilobyte
    public static final long MB = 1000_000L;           //Megabyte
    public static final long GB = 1000_000_000L;      //Gigabyte
    public static final long TB = 1000_000_000_000L; //Terabyte
    public static final long KiB = 1024L;                          //Kibibyte
    public static final long MiB = 1024L*1024L;                   //Mebibyte
    public static final long GiB = 1024L*1024L*1024L;            //Gibibyte
    public static final long TiB = 1024L*1024L*1024L*1024L;     //Tebibyte

    /**
     * setSize uses getAndSet on this count to capture the old value for the rollback callback.
     */
    private final AtomicLong sizeInBytes = new AtomicLong();
    /**
     * True when the value was given in a binary unit (KiB to TiB); toString then prints binary
     * units.
     */
    private final AtomicBoolean binary = new AtomicBoolean(false);

    public SizeConfig(long sizeInBytes) {
        this(sizeInBytes, false);
    }

    public SizeConfig(long sizeInBytes, boolean binary) {
        setSize(sizeInBytes);
        this.binary.set(binary);
    }

    public SizeConfig(String size) {
        set(size);
    }

    public void setSize(long sizeInBytes) {
        notifyValidators(sizeInBytes);
        final long old = this.sizeInBytes.getAndSet(sizeInBytes);
        // The callback handed to listeners puts the previous byte count back; it does not touch
        // the binary flag.
        notifyListeners(() -> this.sizeInBytes.set(old));
    }

    public long getBytes() {
        return sizeInBytes.get();
    }

    @Override
    public void set(String size) {

        // Null or empty input is recorded as no value and is then parsed as "0 B".
        final boolean noValue = (size == null || size.isEmpty());

        noValueProvidedRef.set(noValue);
        if (noValue)
            size = "0 B";

        // Number and unit must be separated by a space into exactly two parts, so "10 MB" parses
        // and "10MB" fails.
        val parts = StringUtils.split(size, ' ');
        if (parts.size() != 2)
            throw new InvalidUserInput("Invalid size format", "size", size);

        val value = parts.get(0);
        Long number;
        try {
            number = Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new InvalidUserInput("Invalid size format: must be whole number", "size", value);
        }

        val unit = parts.get(1);
        long bytes;
        // Units are matched case-sensitively, so "KB" or "mb" are rejected; for example "2 GiB"
        // gives 2 * 1073741824 = 2147483648 bytes and sets binary.
        switch (unit) {
            case ("B"):
                bytes = number;
                binary.set(false);
                break;
            case ("kB"):
                bytes = number * Kb;
                binary.set(false);
                break;
            case ("MB"):
                bytes = number * MB;
                binary.set(false);
                break;
            case ("GB"):
                bytes = number * GB;
                binary.set(false);
                break;
            case ("TB"):
                bytes = number * TB;
                binary.set(false);
                break;
            case ("KiB"):
                bytes = number * KiB;
                binary.set(true);
                break;
            case ("MiB"):
                bytes = number * MiB;
                binary.set(true);
                break;
            case ("GiB"):
                bytes = number * GiB;
                binary.set(true);
                break;
            case ("TiB"):
                bytes = number * TiB;
                binary.set(true);
                break;
            default:
                throw new InvalidUserInput("Unsupported size unit, supported units:B,kB,MB,GB,TB,KiB,MiB,GiB,TiB", "unit", unit);
        }

        setSize(bytes);
    }

    @Override
    public String toString() {
        return binary.get() ? binaryToString() : decimalToString();
    }

    /**
     * Tries the largest unit first: 1500000 is not a whole number of GB or MB but is of kB, giving
     * "1500 kB"; 0 divides every unit and prints as "0 TB".
     */
    private String decimalToString() {
        val s = sizeInBytes.get();
        if (s % TB == 0) {
            return (s / TB) + " TB";
        } else if (s % GB == 0) {
            return (s / GB) + " GB";
        } else if (s % MB == 0) {
            return (s / MB) + " MB";
        } else if (s % Kb == 0) {
            return (s / Kb) + " kB";
        } else {
            return s + " B";
        }
    }

    /**
     * A value that is not a whole number of MiB falls to KiB, and one that is not a whole number
     * of KiB falls to bytes: 1536 gives "1536 B".
     */
    private String binaryToString() {
        val s = sizeInBytes.get();
        if (s % TiB == 0) {
            return (s / TiB) + " TiB";
        } else if (s % GiB == 0) {
            return (s / GiB) + " GiB";
        } else if (s % MiB == 0) {
            return (s / MiB) + " MiB";
        } else if (s % KiB == 0) {
            return (s / KiB) + " KiB";
        } else {
            return s + " B";
        }
    }

    @Override
    public boolean equalsTo(String value) {
        // Both sides are normalised through toString, so "1000 kB" equals "1 MB", but "1024 B"
        // (decimal) does not equal "1 KiB" (binary). An unparsable value throws from the
        // SizeConfig constructor.
        return value != null && toString().equals(new SizeConfig(value).toString());
    }

    @Override
    public int compareTo(SizeConfig o) {
        // Ignores the binary flag: 1024 B and 1 KiB compare as equal.
        return Long.compare(sizeInBytes.get(), o.sizeInBytes.get());
    }


}
