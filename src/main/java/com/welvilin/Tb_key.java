/*
 * Holds one remote key's data: number, length, type, permission, charset, id, create and end time
 * strings, and remarks. Getters and setters pass values straight through. getkeydata joins the
 * key's fields into one string.
 */
package com.welvilin;

/**
 * 遥控器的数据
 */

public class Tb_key
{
    private int length;//长度
    private int keynum;//编号
    private int keytype;//钥匙类型
    private int auth;//权限
    private int charset;//字符集
    private String keyid;//ID
    private String create_time;//创建时间
    private String end_time;//结束时间
    private String remarks;//备注

    public Tb_key(){

    }

    /**
     * keynum is the first parameter and length the second, the reverse of the field order; both
     * are int, so swapped arguments are not caught by the compiler.
     */
    public Tb_key(int keynum,int length,int keytype,int auth,int charset,String keyid,String create_time,String end_time,String remarks){
        this.keynum=keynum;
        this.length=length;
        this.keytype=keytype;
        this.auth=auth;
        this.charset=charset;
        this.keyid=keyid;
        this.create_time=create_time;
        this.end_time=end_time;
        this.remarks=remarks;
    }

    public int getKeynum(){
        return keynum;
    }
    public  void  setKeynum(int keynum){this.keynum=keynum;}
    public int getLength(){return length;}
    public  void  setLength(int length){this.length=length;}
    public  int getkeytype(){return keytype;}
    public  void  setkeytype(int keytype){this.keytype=keytype;}
    public  int getauth(){return auth;}
    public  void  setauth(int auth){this.auth=auth;}
    public  int getCharset(){return  charset;}
    public  void  setCharset(int charset){this.charset=charset;}
    public  String getkeyid(){
        return keyid;
    }
    public  void  setkeyid(String keyid){this.keyid=keyid;}
    public  String getcreate(){
        return create_time;
    }
    public  void  setcreate(String create_time){this.create_time=create_time;}

    public  String getend(){
        return end_time;
    }
    public  void  setend(String end_time){this.end_time=end_time;}

    public  String getremarks(){
        return remarks;
    }
    public  void  setremarks(String remarks){this.remarks=remarks;}

    /**
     * Concatenates keynum, keytype, auth, keyid, create_time, end_time and remarks with no
     * separator, and leaves out length and charset. The leading "" makes this string
     * concatenation; without it keynum + keytype + auth would be added as ints. For example,
     * keynum 1, keytype 2, auth 3, keyid "A", times "x" and "y", remarks "z" give "123Axyz". A
     * null String field appears as "null".
     */
    public  String getkeydata(){
        return keynum+""+ keytype+""+ auth+""+ keyid+""+ create_time+""+ end_time+""+ remarks+"";
    }

}
