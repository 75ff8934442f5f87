/*
 * Holds one key usage record: the key number, an action type, an action time string and a mileage
 * value, with plain getters and setters and no checks.
 */
package com.welvilin;

//钥匙使用记录
public class Tb_record {
    private  int keynum;
    private  int acttype;
    private String acttime;
    /**
     * Declared long, so readings above the int maximum of 2147483647 still fit.
     */
    private long mileage;//里程

    public  Tb_record(){

    }

    public Tb_record(int keynum,int acttype,String acttime,long mileage){
        this.keynum=keynum;
        this.acttype=acttype;
        this.acttime=acttime;
        this.mileage=mileage;
    }

    public  int getKeynum(){
        return keynum;
    }
    /**
     * The parameter is named num but sets keynum, matching getKeynum.
     */
    public  void  setKeynum(int num){
        this.keynum=num;
    }

    public  int getActtype(){
        return acttype;
    }
    public  void  setActtype(int acttype){
        this.acttype=acttype;
    }

    public  String getActtime(){
        return acttime;
    }
    public  void  setActtime(String acttime){
        this.acttime=acttime;
    }

    public  long getMileage(){
        return mileage;
    }
    public  void  setMileage(long mileage){
        this.mileage=mileage;
    }

}
