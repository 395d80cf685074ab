/*
 * Console entry point that prints the title and loads varman.properties from the classpath, then
 * an optional local.properties, into the system properties. key=value arguments become dispatcher
 * variables "arg::key". It registers the runtime and SOA handlers and feeds the dispatcher either
 * the classpath script named by -scr or standard input. It then runs the dispatcher and exits with
 * its rc.
 */
package com.dalredex.vm.tc_adapter.uface;

import com.dalredex.vm.tc_adapter.helpers.Arr;
import com.dalredex.vm.tc_adapter.soa.M_TC_SOA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Main {
  
  public  final static String 
  
  STR_TITLE = "Teamcenter SOA Interface  ( 2.7.4 );  Acme Solutions Ltd., http://www.vendor.example",
  STR_START = "--START--",
  STR_END = "--END--";
  
  /**
   * Stack frame 0 is L itself, so frame 1 names the calling method.
   */
  public static void L( String s ) { 
    Throwable t = new Throwable();
    System.out.println( "[ "+ t.getStackTrace()[1].getMethodName()+" ]  - " + s );
  }
  
  /**
   * Copies the classpath resource, made absolute with "/", to dest in 4096-byte chunks until read
   * returns 0 or -1.
   */
  public static void Res2File( String resource, File dest ) throws Exception {
    byte[] buf = new byte[ 4096 ];
    int rc;
    OutputStream o= new FileOutputStream(dest);
    InputStream i = Dispatcher.class.getResourceAsStream( "/"+resource );    
    while( ( rc = i.read( buf ) ) > 0 ) o.write( buf, 0, rc );
    o.close(); i.close();    
  }  // --- end of Res2File(...)
  
  /**
   * 
   * @param args -- runtime arguments, passed as pairs key=value
   * @throws Exception
   */
  public static void main( String[] args ) throws Exception {
    
    System.out.println( Arr.endl + Arr.endl + STR_TITLE + Arr.endl );
    Dispatcher ps = new Dispatcher(); 
    String sk;
    
    // load variable manager property
    System.getProperties().load(ClassLoader.getSystemResourceAsStream("varman.properties"));
    // try to load local property file
    try( FileInputStream lp = new FileInputStream( "local.properties") ){ System.getProperties().load( lp ); }catch (Exception e) {}
    
    // check arguments
    if( args.length == 0 ) args = System.getProperty( "ARGS", "" ).split(" ");
    // Without arguments the ARGS property is split on spaces, so values cannot hold spaces there.
    // Each entry splits at its first '=' only, so "-scr=a=b" gives key "-scr" and value "a=b".
    // Entries without '=' are skipped.
    for( int i=0; i<args.length; i++){
      String[] a = args[i].split("=", 2);
      if( a.length < 2 ) continue;
      ps.Set("arg::"+a[0], a[1]);
    }
    
    // register internal modules
    M_RunTime.Register( ps );
    M_TC_SOA.Register( ps );
    
    // AddStream runtime datastream ( script resource or stdin ) to dispatcher && start
    sk = (String) ps.Env("arg::-scr");
    // With no -scr argument, standard input is read and the stream is added with flag false; a
    // script resource is added with flag true.
    if( sk == null ) ps.AddStream( new InputStreamReader( System.in ), false );
    else  ps.AddStream( new InputStreamReader( ps.getClass().getResourceAsStream( "/"+sk ) ), true );
    ps.Run();    
    
    System.out.println( "Return code: " + ps.rc ); 
    // The process exit status is the dispatcher's final rc.
    System.exit( ps.rc );     
  }
  
}
