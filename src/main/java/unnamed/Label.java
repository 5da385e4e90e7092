package unnamed;

final class Label {

    ByteText text;

    // Word wrapping result
    short[] glyphs;
    int totalWidth;
    int leadWidth;

    public Label() {
    }

  //设置文字并清空排版结果
    public final void setText(ByteText line) {
        this.text = line;
        this.glyphs = null;
        this.totalWidth = 0;
        this.leadWidth = 0;
    }

  //按最大宽度排版
    public final void measure(BitmapFont font, int maxWidth) {
        // setText clears the layout, so measure must run again after it. leadWidth is glyphs[0] ×
        // lineHeight, for example 3 × 12 = 36.
        this.glyphs = font.getLineBreaks(this.text, maxWidth);
        this.totalWidth = font.maxLineWidth(this.text, maxWidth); 
        this.leadWidth = this.glyphs[0] * font.lineHeight;
    }
}
