/*
 * Holds text either as a String (isBytes false) or as a ByteText (isBytes true). toBytes,
 * setFromBytes, the format methods and any byte append switch it to the byte form. Parsing,
 * searching, substrings and hashing work only on the String form; in the byte form they call
 * GameCore.fatal and return a default. Only setText, setFromRaw and setFromString (from a
 * text-form source) put it back in String form. length and asBytes work in both forms. Byte
 * appends are assembled in a static scratch buffer and then copied out.
 */
package unnamed;

// Holds text either as a native String or, once converted, as a ByteText
final class LazyString
{
    private String text;
    private ByteText bytes;
    private boolean isBytes;
    // Shared work buffer used when appending byte text
    private static ByteText scratchBuffer = new ByteText(2048, (byte)0);

    /**
     * Starts as the empty string in text form.
     */
    public LazyString()
    {
        this.text = "";
        this.reset();
    }

    /**
     * Drops the byte form; callers store the new text before calling this.
     */
    private void reset()
    {
        this.isBytes = false;
        this.bytes = null;
    }

    public final void toBytes()
    {
        if(this.isBytes)
        {
            return;
        }

        this.bytes = new ByteText(this.text);
        this.isBytes = true;
        // text is cleared so that only one form is held; toNativeString is fatal from here on.
        this.text = null;
    }

    public LazyString(String value)
    {
        this.setText(value);
    }

    public LazyString(LazyString other)
    {
        this.setFromString(other);
    }

    public final void setText(String value)
    {
        this.text = value;
        this.reset();
    }

    /**
     * Copies the other string's current form; in byte form both objects then hold the same
     * ByteText reference.
     */
    public final void setFromString(LazyString other)
    {
        if(other.isBytes)
        {
            this.setFromBytes(other.bytes);
            return;
        }

        this.setText(other.text);
    }

    /**
     * Decodes raw.data from index 0 for raw.length bytes as ISO-8859-1, one character per byte; if
     * that throws, fatal is called and the previous text is kept.
     */
    public final void setFromRaw(ByteBlock raw)
    {
        int length = raw.length;
        int offset = 0;

        try
        {
            this.text = new String(raw.data, offset, length, "ISO-8859-1");
        }
        catch(Exception e)
        {
            GameCore.fatal("could not encode string with ISO-8859-1");
        }

        this.reset();
    }

    public final void setFromBytes(ByteText value)
    {
        this.text = null;
        this.bytes = value;
        this.isBytes = true;
    }

    public final boolean equalsText(String value)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.equals2");
            return false;
        }
        else
        {
            return this.toNativeString().equals(value);
        }
    }

    final boolean startsWith(String prefix)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.startsWith");
            return false;
        }
        else
        {
            return this.toNativeString().startsWith(prefix);
        }
    }

    /**
     * Any text Integer.parseInt rejects, such as "12a" or a null text, yields 0.
     */
    public final int toInt()
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.toInt");
            return 0;
        }
        else
        {
            try
            {
                return Integer.parseInt(this.text);
            }
            catch(Exception e)
            {
                return 0;
            }
        }
    }

    public final boolean canParseInt()
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.canParseToInt");
            return false;
        }
        else
        {
            try
            {
                Integer.parseInt(this.text);
                return true;
            }
            catch(Exception e)
            {
                return false;
            }
        }
    }

    /**
     * Parses base 16, so "ff" gives 255, while "0x1F" is rejected and gives 0.
     */
    public final int toIntFromHex()
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.toIntFromHex");
            return 0;
        }
        else
        {
            try
            {
                return Integer.parseInt(this.text, 16);
            }
            catch(Exception e)
            {
                return 0;
            }
        }
    }

    public final void appendFromString(LazyString other)
    {
        if(other.isBytes)
        {
            this.appendBytes(other.bytes);
            return;
        }

        this.appendString(other.toNativeString());
    }

    /**
     * Always leaves this object in byte form: own text, then other, joined in the scratch buffer
     * and copied into a new ByteText.
     */
    public final void appendBytes(ByteText other)
    {
        if(!this.isBytes)
        {
            this.toBytes();
        }

        ByteText scratch;
        if((scratch = scratchBuffer).hasExtendedFlag())
        {
            scratch.length = (short)0;
        }

        scratchBuffer.append(this.bytes);
        scratchBuffer.append(other);
        // Copy the combined scratch contents into a fresh ByteText
        // The empty ByteText joined after the scratch text adds no characters; it only takes part
        // in choosing the result's flags.
        ByteText empty = new ByteText("");
        byte sourceFlags = (byte) (scratchBuffer.flags & (byte)127);
        byte emptyFlags = (byte)(empty.flags & (byte)127);
        ByteText joined = new ByteText();
        // The result length equals the scratch length, because the empty text contributes no
        // characters.
        joined.length = (short)(scratchBuffer.length + empty.length);
        joined.offset = (short)0;
        // Flags become 0 only when the two flag values differ and the empty text's flag is not 1;
        // otherwise the scratch flags are kept.
        if(sourceFlags != emptyFlags && emptyFlags != 1)
        {
            joined.flags = 0;
        }
        else
        {
            joined.flags = sourceFlags;
        }

        // Flags 0 stores two bytes per character, so 5 characters need 10 bytes; any other flag
        // value stores one byte each.
        joined.data = new byte[joined.flags == 0 ? joined.length << 1 : joined.length];
        // copyChars returns the position after the copied characters, which is where the second
        // copy starts.
        int end = ByteText.copyChars(scratchBuffer.data, scratchBuffer.offset, joined.data, 0, scratchBuffer.length, sourceFlags, joined.flags);
        ByteText.copyChars(empty.data, empty.offset, joined.data, end, empty.length, emptyFlags, joined.flags);
        this.bytes = joined;
    }

    /**
     * The number is appended in decimal, so -42 adds the three characters "-42".
     */
    public final void appendInt(int value)
    {
        this.appendString(new StringBuffer().append("").append(value).toString());
    }

    /**
     * In byte form the String is wrapped in a ByteText and routed through appendBytes; otherwise
     * it is concatenated directly.
     */
    public final void appendString(String value)
    {
        if(this.isBytes)
        {
            this.appendBytes(new ByteText(value));
            return;
        }

        this.text = new StringBuffer().append(this.text).append(value).toString();
    }

    public final int length()
    {
        if(this.isBytes)
        {
            return this.bytes.length;
        }
        else
        {
            return this.text.length();
        }
    }

    public final int indexOf(char ch)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.indexOf1");
            return -1;
        }
        else
        {
            return this.indexOfFrom(ch, 0);
        }
    }

    public final int indexOfFrom(char ch, int fromIndex)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.indexOf2");
            return -1;
        }
        else
        {
            return this.text.indexOf(ch, fromIndex);
        }
    }

    public final int indexOfText(String value)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.indexOf5");
            return -1;
        }
        else
        {
            return this.indexOfTextFrom(value, 0);
        }
    }

    public final int indexOfTextFrom(String value, int fromIndex)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.indexOf6");
            return -1;
        }
        else
        {
            return this.text.indexOf(value, fromIndex);
        }
    }

    /**
     * Same as substring(beginIndex, length()), so it returns the rest of the text.
     */
    public final LazyString substringFrom(int beginIndex)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.substring1");
            return null;
        }
        else
        {
            return this.substring(beginIndex, this.length());
        }
    }

    public final LazyString substring(int beginIndex, int endIndex)
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.substring2");
            return null;
        }
        else
        {
            String part = this.text.substring(beginIndex, endIndex);
            return new LazyString(part);
        }
    }

    /**
     * pattern.substitute fills in the arguments, and the result replaces this string in byte form.
     */
    public final void format(ByteText pattern, ByteText first)
    {
        ByteText[] args;
        (args = new ByteText[1])[0] = first;
        this.setFromBytes(pattern.substitute(args));
    }

    public final void format(ByteText pattern, ByteText first, ByteText second)
    {
        ByteText[] args;
        (args = new ByteText[2])[0] = first;
        args[1] = second;
        this.setFromBytes(pattern.substitute(args));
    }

    public final void format(ByteText pattern, ByteText first, ByteText second, ByteText third)
    {
        ByteText[] args;
        (args = new ByteText[3])[0] = first;
        args[1] = second;
        args[2] = third;
        this.setFromBytes(pattern.substitute(args));
    }

    public final void format(ByteText pattern, ByteText first, ByteText second, ByteText third, ByteText fourth)
    {
        ByteText[] args;
        (args = new ByteText[4])[0] = first;
        args[1] = second;
        args[2] = third;
        args[3] = fourth;
        this.setFromBytes(pattern.substitute(args));
    }

    public final String toNativeString()
    {
        if(this.isBytes)
        {
            GameCore.fatal("getNativeString called on sdk string");
            return "";
        }
        else
        {
            return this.text;
        }
    }

    /**
     * In text form this builds a new ByteText on each call and leaves this object in text form.
     */
    public final ByteText asBytes()
    {
        return this.isBytes?this.bytes:new ByteText(this.text);
    }

    public final int getHash()
    {
        if(this.isBytes)
        {
            GameCore.fatal("Invalid state FGString.getHash");
            return 0;
        }
        else
        {
            return hashOf(this.text);
        }
    }

    // Sum of the character codes
    public static int hashOf(String value)
    {
        // Order does not matter: "AB" and "BA" both give 65 + 66 = 131.
        int length = value.length();
        int hash = 0;

        for(int i = 0; i < length; ++i)
        {
            int ch;
            if((ch = value.charAt(i)) < 0)
            {
                ch += 256;
            }

            hash += ch;
        }

        return hash;
    }
}
