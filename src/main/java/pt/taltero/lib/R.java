package pt.taltero.lib;

public final class R {
    public static final class attr {
        public static final int aftv_customFont=0x7f0100cc;
        public static final int aftv_minTextSize=0x7f0100cd;
        public static final int aftv_precision=0x7f0100ce;
        public static final int aftv_sizeToFit=0x7f0100cf;
        public static final int customFont=0x7f010002;
    }
    public static final class layout {
        public static final int mv__fragment_sidepage=0x7f040047;
        public static final int mv__fragment_single=0x7f040048;
        public static final int mv__generic_list=0x7f040049;
        public static final int mv__generic_map=0x7f04004a;
        public static final int mv__generic_viewpager=0x7f04004b;
        public static final int mv__view_loadingimage=0x7f04004c;
    }
    public static final class styleable {
        /**  Attributes that can be used with a AutofitTextView.
           @see #AutofitTextView_aftv_customFont
           @see #AutofitTextView_aftv_minTextSize
           @see #AutofitTextView_aftv_precision
           @see #AutofitTextView_aftv_sizeToFit
         */
        public static final int[] AutofitTextView = {
            0x7f0100cc, 0x7f0100cd, 0x7f0100ce, 0x7f0100cf
        };
        /**
          <p>This symbol is the offset where the {@link pt.taltero.lib.R.attr#aftv_customFont}
          attribute's value can be found in the {@link #AutofitTextView} array.
          @see #AutofitTextView
         */
        public static final int AutofitTextView_aftv_customFont = 0;
        /**
          <p>This symbol is the offset where the {@link pt.taltero.lib.R.attr#aftv_minTextSize}
          attribute's value can be found in the {@link #AutofitTextView} array.
          @see #AutofitTextView
         */
        public static final int AutofitTextView_aftv_minTextSize = 1;
        /**
          <p>This symbol is the offset where the {@link pt.taltero.lib.R.attr#aftv_precision}
          attribute's value can be found in the {@link #AutofitTextView} array.
          @see #AutofitTextView
         */
        public static final int AutofitTextView_aftv_precision = 2;
        /**
          <p>This symbol is the offset where the {@link pt.taltero.lib.R.attr#aftv_sizeToFit}
          attribute's value can be found in the {@link #AutofitTextView} array.
          @see #AutofitTextView
         */
        public static final int AutofitTextView_aftv_sizeToFit = 3;
        /**  Attributes that can be used with a FontAutoCompleteTV.
           @see #FontAutoCompleteTV_customFont
         */
        public static final int[] FontAutoCompleteTV = {
            0x7f010002, 0x7f010003
        };
        /**
          <p>This symbol is the offset where the {@link pt.taltero.lib.R.attr#customFont}
          attribute's value can be found in the {@link #FontAutoCompleteTV} array.
          @see #FontAutoCompleteTV
         */
        public static final int FontAutoCompleteTV_customFont = 0;
        /**  Attributes that can be used with a FontEditText.
           @see #FontEditText_customFont
         */
        public static final int[] FontEditText = {
            0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link pt.taltero.lib.R.attr#customFont}
          attribute's value can be found in the {@link #FontEditText} array.
          @see #FontEditText
         */
        public static final int FontEditText_customFont = 0;
        /**  Attributes that can be used with a FontTextView.
           @see #FontTextView_customFont
         */
        public static final int[] FontTextView = {
            0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link pt.taltero.lib.R.attr#customFont}
          attribute's value can be found in the {@link #FontTextView} array.
          @see #FontTextView
         */
        public static final int FontTextView_customFont = 0;
    }
    public static final class id {
        public static final int fragment_main=0x7f0e0106;
        public static final int indicator=0x7f0e010a;
        public static final int iv_image=0x7f0e00ef;
        public static final int list=0x7f0e0107;
        public static final int ll_container=0x7f0e0108;
        public static final int map=0x7f0e0109;
        public static final int pager=0x7f0e00cc;
        public static final int pb_loading=0x7f0e010b;
    }
}
