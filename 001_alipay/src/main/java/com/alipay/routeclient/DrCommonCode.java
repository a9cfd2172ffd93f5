/*
 * Lists disaster-recovery codes, each with a lowercase code string and a description, and finds a
 * constant from text.
 */
package com.alipay.routeclient;

public enum DrCommonCode {
	Normal("normal","正常"),
	Ldr("ldr","同城容灾"),
	Rdr("rdr","异地容灾"),
	Group("group","zone组类型容灾"),
	Zone("zone","zone类型容灾");

    private String code;
    private String describe;
    private DrCommonCode(String code, String describe){
        this.code = code;
        this.describe = describe;
    }
    
    /**
     * Linear search that ignores case, for example "LDR" finds Ldr. It returns null when nothing
     * matches, including null input.
     */
    public static DrCommonCode getCode (String code){
        for (DrCommonCode ds : DrCommonCode.values()){
           if (ds.getCode().equalsIgnoreCase(code)){
               return ds;
           }
        }
        return null;
    }
    
	public String getCode() {
		return code;
	}

	public String getDescribe() {
		return describe;
	}
	
	/**
	 * These setters change the shared enum constant itself, so every user and later getCode
	 * lookups see the new value.
	 */
	public void setState(String code) {
		this.code = code;
	}
	public void setDescribe(String describe) {
		this.describe = describe;
	}
}
