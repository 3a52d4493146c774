package jp.co.norvivel.touch.setuplogin.dto;

/**
 * 画面の入出力データ.
 *
 */
public class ParameterDto {
    /** 入出力値. */
    public Object object;
}
