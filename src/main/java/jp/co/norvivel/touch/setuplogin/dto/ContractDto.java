package jp.co.norvivel.touch.setuplogin.dto;

/**
 * 契約情報.
 * レスポンスのタグ名と同名のフィールドにリフレクションで値を設定するため、public とする.
 *
 */
public class ContractDto {
    /** ライン. */
    public String lin;
    /** 学年コード. */
    public String gnnCd;
    /** 年度. */
    public String yar;
    /** ゼミ区分. */
    public String zemiKbn;
}
