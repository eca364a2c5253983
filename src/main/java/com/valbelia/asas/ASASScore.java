package com.valbelia.asas;

import android.util.Log;

import com.briterex.myet8.StringConvert;

import java.io.UnsupportedEncodingException;

public class ASASScore {

    private boolean isSentenceFormatCN = false;

    public final int MAX_SENTENCE_LENGTH = 128; //must be a large number to fit all text
    public final int WAVEFORM_POINT = 100; // length of waveform

    // score tags
    private String jniDataPasser = "";
    public int rec_quality = 0;
    public int int_t_lang = 1234;
    owv_lang t_lang = owv_lang.EN;
    String sentence_text_str; //<sentence_text>
    private byte number_of_word = 0;
    private byte number_of_syllable = 0; //<number_of_syllable>
    private byte number_of_phoneme = 0; //<number_of_phoneme>
    private byte total_score = 0; //<total_score>
    private byte pronunciation_score = 0; //<pronunciation_score>
    private byte pitch_score = 0; //<pitch_score>
    private byte timing_score = 0; //<timing_score>
    private byte intensity_score = 0; //<intensity_score>
    public String phoneme_str = ""; //<phoneme>
    private byte char_count_per_phoneme[] = new byte[MAX_SENTENCE_LENGTH]; //<char_count_per_phoneme>
    private byte syllables_start_position[] = new byte[MAX_SENTENCE_LENGTH]; //<syllables_start_position>
    private byte word_start_position[] = new byte[MAX_SENTENCE_LENGTH]; //<word_start_position>

    //start and end position of each phoneme (2 values per phoneme) <t_phoneme_position>, <s_phoneme_position>
    private int t_phoneme_position[] = new int[MAX_SENTENCE_LENGTH * 2];
    private int s_phoneme_position[] = new int[MAX_SENTENCE_LENGTH * 2];

    private byte t_pitch_contour[] = new byte[MAX_SENTENCE_LENGTH]; //<t_pitch_contour>
    private byte s_pitch_contour[] = new byte[MAX_SENTENCE_LENGTH]; //<s_pitch_contour>
    private byte t_volume_contour[] = new byte[MAX_SENTENCE_LENGTH]; //<t_volume_contour>
    private byte s_volume_contour[] = new byte[MAX_SENTENCE_LENGTH]; //<s_volume_contour>
    private byte t_timing_percent[] = new byte[MAX_SENTENCE_LENGTH]; //<t_timing_percent>
    private byte s_timing_percent[] = new byte[MAX_SENTENCE_LENGTH]; //<s_timing_percent>
    private byte t_volume_percent[] = new byte[MAX_SENTENCE_LENGTH]; //<t_volume_percent>
    private byte s_volume_percent[] = new byte[MAX_SENTENCE_LENGTH]; //<s_volume_percent>
    private byte pronun_score_of_phoneme[] = new byte[MAX_SENTENCE_LENGTH]; //<pronun_score_of_phoneme>
    private int pitch_score_of_syllable[] = new int[MAX_SENTENCE_LENGTH]; //<pitch_score_of_syllable>
    private int timing_score_of_syllable[] = new int[MAX_SENTENCE_LENGTH]; //<timing_score_of_syllable>
    private int intensity_score_of_word[] = new int[MAX_SENTENCE_LENGTH]; //<intensity_score_of_word>

    public int s_audio_head_offset = 0;		//<s_audio_head_offset>, remove offset for student waveform
    public int s_audio_tail_offset = 0;		//<s_audio_tail_offset>, remove offset for student waveform
    public int t_number_of_sample = 0; 	    //<t_number_of_samples>
    public int s_number_of_sample = 0;		//<s_number_of_samples>
    private short t_waveform[] = new short[WAVEFORM_POINT]; //<t_wave_y>
    private short s_waveform[] = new short[WAVEFORM_POINT]; //<s_wave_y>

    public String phoneme_tips_filename_str = ""; //<phoneme_tips_filename>
    private char phoneme_tips_filename[] = new char[MAX_SENTENCE_LENGTH * 4];
    public String kana_tips_filename_str = ""; //<kana_tips_filename>
    private char kana_tips_filename[] = new char[MAX_SENTENCE_LENGTH * 4];

    private String diagno_xml = "";

    private int crabby = 0;


    public ASASScore(boolean isSentenceFormatCN){
        this.isSentenceFormatCN =  isSentenceFormatCN;
    }

    public String get_jniDataPasser()
    {
        return jniDataPasser;
    }
    public void set_jniDataPasser(String jniDataPasser)
    {
        this.jniDataPasser = jniDataPasser;
    }

    public int get_number_of_word() {
        return number_of_word;
    }
    public void set_number_of_word(byte number_of_word) {
        this.number_of_word = number_of_word;
    }

    public int get_number_of_syllable() {
        return number_of_syllable;
    }
    public void set_number_of_syllable(byte number_of_syllable) {
        this.number_of_syllable = number_of_syllable;
    }

    public int get_number_of_phoneme() {
        return number_of_phoneme;
    }
    public void set_number_of_phoneme(byte number_of_phoneme) {
        this.number_of_phoneme = number_of_phoneme;
    }

    public int get_total_score() {
        return total_score;
    }
    public void set_total_score(byte total_score) {
        this.total_score = total_score;
    }

    public int get_pronunciation_score() {
        return pronunciation_score;
    }
    public void set_pronunciation_score(byte pronunciation_score) {
        this.pronunciation_score = pronunciation_score;
    }

    public int get_pitch_score() {
        return pitch_score;
    }
    public void set_pitch_score(byte pitch_score) {
        this.pitch_score = pitch_score;
    }

    public int get_timing_score() {
        return timing_score;
    }
    public void set_timing_score(byte timing_score) {
        this.timing_score = timing_score;
    }

    public int get_intensity_score() {
        return intensity_score;
    }
    public void set_intensity_score(byte intensity_score) {
        this.intensity_score = intensity_score;
    }
    public void set_sentence_text_str(byte pString[]) {
        try {
            if (int_t_lang == 1235) {
                t_lang = owv_lang.TW;

            } else if (int_t_lang == 1236) {
                t_lang = owv_lang.JP;

            } else {
                t_lang = owv_lang.EN;
            }

            if (t_lang == owv_lang.TW) {
                sentence_text_str = new String(pString, "big5");
                if (isSentenceFormatCN) {
                    byte[] bnBuf = sentence_text_str.getBytes("gb18030");
                    bnBuf = ASASEngine.ASASTC2SC(bnBuf, bnBuf.length);
                    String tmp = new String(bnBuf, "gb18030");

                    sentence_text_str = tmp;
                }

            } else if (t_lang == owv_lang.JP) {
                sentence_text_str = new String(pString, "sjis");

            } else {
                sentence_text_str = new String(pString, "ascii");
            }

        } catch (UnsupportedEncodingException e){

        }
    }

    public String charToUTFStr(char[] nstrData)
    {
        int iLen = nstrData.length;
        byte mybyte[] = new byte[iLen];

        for(int i = 0; i < iLen; i++)
        {
            mybyte[i] = (byte)nstrData[i];
        }

        String myUtfString = "";
        try {
            myUtfString = new String(mybyte, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return myUtfString;
    }

    public byte[] get_char_count_per_phoneme() {
        return char_count_per_phoneme;
    }
    public void set_char_count_per_phoneme(byte[] char_count_per_phoneme) {
        this.char_count_per_phoneme = char_count_per_phoneme;
    }

    public String get_char_count_per_phoneme_str() {
        String result = "";

        for(int i = 0; i < char_count_per_phoneme.length; i++){
            if (char_count_per_phoneme[i] != 0){
                result += Byte.toString(char_count_per_phoneme[i]) + " ";
            }
        }
        return result;
    }

    public byte[] get_syllables_start_position() {
        return syllables_start_position;
    }
    public void set_syllables_start_position(byte[] syllables_start_position) {
        this.syllables_start_position = syllables_start_position;
    }

    public byte[] get_word_start_position() {
        return word_start_position;
    }
    public void set_word_start_position(byte[] word_start_position) {
        this.word_start_position = word_start_position;
    }

    public int[] get_t_phoneme_position() {
        return t_phoneme_position;
    }
    public void set_t_phoneme_position(int[] t_phoneme_position) {
        this.t_phoneme_position = t_phoneme_position;
    }

    public int[] get_s_phoneme_position() {
        return s_phoneme_position;
    }
    public void set_s_phoneme_position(int[] s_phoneme_position) {
        this.s_phoneme_position = s_phoneme_position;
    }

    public byte[] get_t_pitch_contour() {
        return t_pitch_contour;
    }
    public void set_t_pitch_contour(byte[] t_pitch_contour) {
        this.t_pitch_contour = t_pitch_contour;
    }

    public byte[] get_s_pitch_contour() {
        return s_pitch_contour;
    }
    public void set_s_pitch_contour(byte[] s_pitch_contour) {
        this.s_pitch_contour = s_pitch_contour;
    }

    public byte[] get_t_volume_contour() {
        return t_volume_contour;
    }
    public void set_t_volume_contour(byte[] t_volume_contour) {
        this.t_volume_contour = t_volume_contour;
    }

    public byte[] get_s_volume_contour() {
        return s_volume_contour;
    }
    public void set_s_volume_contour(byte[] s_volume_contour) {
        this.s_volume_contour = s_volume_contour;
    }

    public byte[] get_t_timing_percent() {
        return t_timing_percent;
    }
    public void set_t_timing_percent(byte[] t_timing_percent) {
        this.t_timing_percent = t_timing_percent;
    }

    public byte[] get_s_timing_percent() {
        return s_timing_percent;
    }
    public void set_s_timing_percent(byte[] s_timing_percent) {
        this.s_timing_percent = s_timing_percent;
    }

    public byte[] get_t_volume_percent() {
        return t_volume_percent;
    }
    public void set_t_volume_percent(byte[] t_volume_percent) {
        this.t_volume_percent = t_volume_percent;
    }

    public byte[] get_s_volume_percent() {
        return s_volume_percent;
    }
    public void set_s_volume_percent(byte[] s_volume_percent) {
        this.s_volume_percent = s_volume_percent;
    }

    public byte[] get_pronun_score_of_phoneme() {
        return pronun_score_of_phoneme;
    }
    public void set_pronun_score_of_phoneme(byte[] pronun_score_of_phoneme) {
        this.pronun_score_of_phoneme = pronun_score_of_phoneme;
    }

    public int[] get_pitch_score_of_syllable() {
        return pitch_score_of_syllable;
    }
    public void set_pitch_score_of_syllable(int[] pitch_score_of_syllable) {
        this.pitch_score_of_syllable = pitch_score_of_syllable;
    }

    public int[] get_timing_score_of_syllable() {
        return timing_score_of_syllable;
    }
    public void set_timing_score_of_syllable(int[] timing_score_of_syllable) {
        this.timing_score_of_syllable = timing_score_of_syllable;
    }

    public int[] get_intensity_score_of_word() {
        return intensity_score_of_word;
    }
    public void set_intensity_score_of_word(int[] intensity_score_of_word) {
        this.intensity_score_of_word = intensity_score_of_word;
    }

    public short[] get_t_waveform() {
        return t_waveform;
    }
    public void set_t_waveform(short[] t_waveform) {
        this.t_waveform = t_waveform;
    }

    public short[] get_s_waveform() {
        return s_waveform;
    }
    public void set_s_waveform(short[] s_waveform) {
        this.s_waveform = s_waveform;
    }

    public char[] get_phoneme_tips_filename() {
        return phoneme_tips_filename;
    }
    public void set_phoneme_tips_filename(char[] phoneme_tips_filename) {
        this.phoneme_tips_filename = phoneme_tips_filename;
    }

    public char[] get_kana_tips_filename() {
        return kana_tips_filename;
    }
    public void set_kana_tips_filename(char[] kana_tips_filename) {
        this.kana_tips_filename = kana_tips_filename;
    }

    public void set_diagno_xml(String xml){
        diagno_xml = xml;
    }

    private int calculate_phoneme_pos(int seek){
        int count = 0;
        int tmp_counter = 0;
        while(count < number_of_phoneme) {
            if (tmp_counter == seek){
                return count;
            }

            int asd = char_count_per_phoneme[count] & 255;
            tmp_counter += asd;
            count += 1;
        }

        return -1;
    }

    public int[] getWordIndex(String student_or_teacher){
        int pel_pos[];

        if ("TEACHER".equals(student_or_teacher)){
            pel_pos = t_phoneme_position;
        }else{
            pel_pos = s_phoneme_position;
        }


        int word_index[] = new int[number_of_word + 1];
        int count = 0;
        while(count < number_of_word) {
            int seek = (word_start_position[count] & 255);
            int pos = calculate_phoneme_pos(seek);
            word_index[count] = pel_pos[pos * 2];
            count += 1;
        }
        word_index[number_of_word] = pel_pos[number_of_phoneme * 2 - 1];

        return word_index;
    }

    public String genScoreXML( int SentenceIdx){
        int score = get_total_score();
        int pronunscore = get_pronunciation_score();
        int pitchscore = get_pitch_score();
        int timingscore = get_timing_score();
        int intensityscore = get_intensity_score();

        String xml = String.format("<FlashGame APReturn=\"SCORE\" SentenceIdx=\"%d\" Score=\"%d,%d,%d,%d,%d\" VData=\"%s\" Crabby=\"%d\" RecQuality=\"%d\">",
                SentenceIdx, score, pronunscore, pitchscore, timingscore, intensityscore, "1111", crabby, rec_quality);

        xml += "<t_lang>" + t_lang.value + "</t_lang>";

        if (sentence_text_str == null){
            Log.i("ASASScore", "sentence_text_str == null!");
        }
        String repl = sentence_text_str == null ? "" : sentence_text_str.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&#39;");

        xml += "<sentence_text>" + repl + "</sentence_text>";

        xml += "<word_start_position>" + StringConvert.byteArrayToString(get_word_start_position(), number_of_word)+ "</word_start_position>";

        xml += "<syllables_start_position>" + StringConvert.byteArrayToString(get_syllables_start_position(), number_of_syllable)+ "</syllables_start_position>";

        xml += "<phoneme>" + phoneme_str.replace("\u0000", "").trim() + "</phoneme>";
        xml += "<char_count_per_phoneme>" + get_char_count_per_phoneme_str().trim() + "</char_count_per_phoneme>";

        xml += "<total_score>" + Integer.toString(score) + "</total_score>";
        xml += "<pronunciation_score>" + Integer.toString(pronunscore) + "</pronunciation_score>";
        xml += "<pitch_score>" + Integer.toString(pitchscore) + "</pitch_score>";
        xml += "<timing_score>" + Integer.toString(timingscore) + "</timing_score>";
        xml += "<intensity_score>" + get_intensity_score() + "</intensity_score>";

        xml += "<number_of_syllable>" + get_number_of_syllable() + "</number_of_syllable>";
        xml += "<number_of_phoneme>" + Integer.toString(get_number_of_phoneme()) + "</number_of_phoneme>";
        xml += "<pronun_score_of_phoneme>" + StringConvert.byteArrayToString(get_pronun_score_of_phoneme(), number_of_phoneme)+ "</pronun_score_of_phoneme>";

        xml += "<pitch_score_of_syllable>" + StringConvert.intArrayToString(get_pitch_score_of_syllable(), number_of_syllable)+ "</pitch_score_of_syllable>";

        xml += "<timing_score_of_syllable>" + StringConvert.intArrayToString(get_timing_score_of_syllable(), number_of_syllable)+ "</timing_score_of_syllable>";

        xml += "<intensity_score_of_word>" + StringConvert.intArrayToString(get_intensity_score_of_word(), number_of_word)+ "</intensity_score_of_word>";

        int s_audio_size = s_number_of_sample - s_audio_head_offset - s_audio_tail_offset;
        xml += "<s_audio_head_offset>" + s_audio_head_offset + "</s_audio_head_offset>" + "<s_audio_tail_offset>" + s_audio_tail_offset + "</s_audio_tail_offset>" + "<t_number_of_samples>" + t_number_of_sample + "</t_number_of_samples>" + "<s_number_of_samples>" + s_audio_size + "</s_number_of_samples>";

        xml += "<t_phoneme_position>" + StringConvert.intArrayToString(get_t_phoneme_position(), number_of_phoneme * 2)+ "</t_phoneme_position>";

        xml += "<s_phoneme_position>" + StringConvert.intArrayToString(get_s_phoneme_position(), number_of_phoneme * 2)+ "</s_phoneme_position>";

        xml += "<t_pitch_contour>" + StringConvert.byteArrayToString(get_t_pitch_contour())+ "</t_pitch_contour>";

        xml += "<s_pitch_contour>" + StringConvert.byteArrayToString(get_s_pitch_contour())+ "</s_pitch_contour>";

        xml += "<t_volume_contour>" + StringConvert.byteArrayToString(get_t_volume_contour())+ "</t_volume_contour>";

        xml += "<s_volume_contour>" + StringConvert.byteArrayToString(get_s_volume_contour())+ "</s_volume_contour>";

        xml += "<t_timing_percent>" + StringConvert.byteArrayToString(get_t_timing_percent(), number_of_syllable)+ "</t_timing_percent>";

        xml += "<s_timing_percent>" + StringConvert.byteArrayToString(get_s_timing_percent(), number_of_syllable)+ "</s_timing_percent>";

        xml += "<t_volume_percent>" + StringConvert.byteArrayToString(get_t_volume_percent(), number_of_word)+ "</t_volume_percent>";

        xml += "<s_volume_percent>" + StringConvert.byteArrayToString(get_s_volume_percent(), number_of_word)+ "</s_volume_percent>";


        xml += "<t_wave_y>" + StringConvert.ShortArrayToString(t_waveform, WAVEFORM_POINT) + "</t_wave_y>";
        xml += "<s_wave_y>" + StringConvert.ShortArrayToString(s_waveform, WAVEFORM_POINT) + "</s_wave_y>";

        xml += "<phoneme_tips_filename>" + phoneme_tips_filename_str + "</phoneme_tips_filename>";
        xml += "<kana_tips_filename>" + kana_tips_filename_str + "</kana_tips_filename>";

        xml += "<ClientData>" + diagno_xml + "</ClientData>";

        xml += "</FlashGame>";

        return xml;
    }

    static enum owv_lang {
        EN(1234),
        TW(1235),
        JP(1236);

        int value;

        owv_lang(int value) {
            this.value = value;
        }
    };
}
