package com.caltarex.sysmonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Single shared instance. freeInfo() overwrites its fields and returns it, or returns null on
 * failure.
 */
public class MemInfo {

  private int memFree;
  private int swapFree;
  private static MemInfo memInfo = new MemInfo();

  private static final String MEMFILE="/proc/meminfo";
  private int memTotal;
  private int memUsed;

  private MemInfo () {
    // -1 marks a value not read yet.
    memTotal = -1;
    memUsed = -1;
    memFree = -1;
    swapFree = -1;
  }

  /**
   * returns a MemInfo instance...
   */
  public static MemInfo getInstance() {
    return memInfo;
  }

  /**
   * getMemFree returns the memFree field.
   */
  public int getMemFree() {
      return memFree;
  }

  /**
   * getSwapFree returns the swapFree field.
   */
  public int getSwapFree() {
      return swapFree;
  }

  /**
   * getMemTotal returns the memTotal field.
   */
  public int getMemTotal() {
	  return memTotal;
   }
  
  /**
  * freeInfo() fills in the memTotal/memUsed/memFree/swapFree fields by running free
  */
  public MemInfo freeInfo() {
	  Process  process=null;
	  BufferedReader in = null;
	  String readline =null;
	  StringTokenizer st = null;
	  try{
		  process=Runtime.getRuntime().exec("free");
		  int res=process.waitFor();
		  if(res!=0) return null;
		  InputStream inputStream = process.getInputStream();
		  in =new BufferedReader(new InputStreamReader(inputStream));
		  // Skips the header row of free.
		  readline=in.readLine();
		  while((readline=in.readLine())!=null){
			  st=new StringTokenizer(readline);
			  if(readline.indexOf("Mem:")!=-1){
				  st.nextToken();
				  memTotal =Integer.parseInt(st.nextToken());
				  // Today's free prints no buffers/cache row, and its Mem: used already leaves
				  // buffers and cache out. Old releases count them here and the row below corrects it.
				  memUsed =Integer.parseInt(st.nextToken());
			  }
			  // The row reads "-/+ buffers/cache: used free", so the third token is used.
			  if(readline.indexOf("buffers/cache:")!=-1){
				  st.nextToken();	  
				  st.nextToken();  
				  memUsed =Integer.parseInt(st.nextToken());
			  }
			  if(readline.indexOf("Swap:")!=-1){
				  st.nextToken();	  
				  st.nextToken();	  
				  st.nextToken();	  
				  // The row reads "Swap: total used free", so the fourth token is free.
				  swapFree =Integer.parseInt(st.nextToken());
			  }

			  
		  }
		  memFree=memTotal - memUsed ;
	  }catch(Exception e){		  
		  e.printStackTrace();
          return null;
	  }finally{
		  if(in!=null){
			  try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		  }
		  if(process!=null){
			  process.destroy();
		  }
	  } 
	  return this;
  }
  
  @Override
  public String toString(){
	  StringBuffer sb = new StringBuffer("");
	  sb.append("\n\tMemInfo:\n")
	  .append("\tmemTotal:").append(memTotal).append("\t")
	  .append("memUsed:").append(memUsed).append("\t")
	  .append("memFree:").append(memFree).append("\t")
	  .append("swapFree:").append(swapFree);
      return sb.toString();
      
  }

}
