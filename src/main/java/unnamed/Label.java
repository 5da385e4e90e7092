package unnamed;

final class Label {

    ByteText text;

    // Word wrapping result
    short[] lineBreaks;
    int width;
    int height;

    public Label() {
    }

  //设置文字并清空排版结果
    public final void setText(ByteText line) {
        this.text = line;
        this.lineBreaks = null;
        this.width = 0;
        this.height = 0;
    }

  //按最大宽度排版
    public final void wrap(BitmapFont font, int maxWidth) {
        // setText clears the layout, so measure must run again after it. height is lineBreaks[0] ×
        // lineHeight, for example 3 × 12 = 36.
        this.lineBreaks = font.getLineBreaks(this.text, maxWidth);
        this.width = font.maxLineWidth(this.text, maxWidth); 
        this.height = this.lineBreaks[0] * font.lineHeight;
    }
}
