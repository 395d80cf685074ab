/*
 * Registers a set of script commands with a Dispatcher and provides a small path language that
 * walks an object through dot-separated steps. Format applies each semicolon-separated path to
 * each input element through invoke. invoke picks a rule for each step by its prefix: array
 * indexing, reflection, fields, no-argument methods, hashtable keys, dispatcher variables, and a
 * register vector that ">>" pushes into and "<<" and ufun pop from. Errors inside invoke come back
 * as the result value instead of being thrown. Handlers read their arguments through ps.Input and
 * return either a result or a Dispatcher control code.
 */
package com.dalredex.vm.tc_adapter.uface;

import com.dalredex.vm.tc_adapter.helpers.Arr;
import com.teamcenter.soa.client.model.ModelObject;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class M_RunTime {
 
  public M_RunTime(){ super(); }

  /**
   * "!IDX" pops the register top, wraps a non-array in a one-element array and returns the 1-based
   * position of o by equals, or 0 if absent. For example, register [a,b,c] with o = b gives 2.
   * Unknown names return o unchanged, and any exception reaches invoke, which returns it as the
   * result.
   */
  private static Object ufun( Object o, String mtd, Dispatcher ps, Vector<Object> or ) throws Exception{
    
      // INDEX
    if( "!IDX".equals(mtd) ){      
      Object up = or.remove(0);
      Object[] uao = (Object[])( up.getClass().isArray() ? up : new Object[]{ up }); 
      for( int i=0; i<uao.length; i++ ) if( uao[i].equals(o) ) return (i+1); return 0;
    }
      // !TC_PROP_MOA, model object array value of the property named by the register
    if( "!TC_PROP_MOA".equals(mtd) ){ 
      // The property name must already be on the register. For example, ">>contents.!TC_PROP_MOA"
      // pushes the literal "contents" and then reads that property's model object array.
      return ((ModelObject)o).getPropertyObject((String)or.remove(0)).getModelObjectArrayValue();
    }  
    
    return o;
  }
  
  /**
   * Steps run left to right, and each step's result is the next step's input. The register or is
   * shared by every step and by nested calls.
   */
  private static Object invoke( Object o, String mtd, Dispatcher ps, Vector<Object> or ){
    
    Object ret = o;
    try{
        // don`t invoke anything
      if( mtd.trim().length() == 0 ) return o; 
      
      String[] aMtds = mtd.split("\\.");
      Method mt;
      
      // The array rules come first, so on a multi-element array every other prefix is applied per
      // element. A step that matches no rule becomes the literal step string itself.
      for( int mi=0; mi<aMtds.length; mi++) 
        if( ret.getClass().isArray() ){          
          Object[] ar = (Object[]) ret;
              // empty array -> null
          if( ar.length == 0 ){ ret = null; }
              // single value array -> as value
          else if( ar.length == 1 ){ ret = invoke(ar[0], aMtds[mi], ps, or); }
          else if( aMtds[mi].startsWith("[") ){   
              // "[2]" selects index 2. "[-1]" on a 4-element array becomes 3, the last element. An
              // out-of-range index yields null.
              int idx = Integer.parseInt(aMtds[mi].substring(1, aMtds[mi].length()-1));
              // negative index counts from the end
              if (idx < 0 ) idx = ar.length+idx;
              ret = idx>-1 && idx < ar.length ? ar[idx] : null;
          } else if( "size".equals(aMtds[mi]) ) ret = ar.length;
              // Array unique values
          else if ( "unique".equals(aMtds[mi]) ) ret = Arr.Unique( ar );          
              // multi element array, invoke method for each element of a copy, 
              // each element of the copy is replaced by its result
          else { ret = ar = ar.clone(); for (int j=0; j<ar.length; j++ ) ar[j] = invoke(ar[j], aMtds[mi], ps, or); }
        
        // list methods and fields
        } else if( "()".equals(aMtds[mi]) ){      ret = ret.getClass().getMethods();
        } else if( "&&".equals(aMtds[mi]) ){      ret = ret.getClass().getFields(); 
        } else if( "##".equals(aMtds[mi]) ){      ret = ((Hashtable)ret).keySet().toArray();
            
        // universal function
        } else if ( aMtds[mi].startsWith("!") )   ret = ufun( ret, aMtds[mi], ps, or); 
        
        // store data into output register
        else if( aMtds[mi].startsWith(">>") ) { or.insertElementAt( invoke(ret, aMtds[mi].substring(2), ps, or), 0);
        // retrieve data from register
        } else if ( aMtds[mi].startsWith("<<") )  { ret = or.remove(0);
        // set reg to dispatcher value
        } else if ( aMtds[mi].startsWith("$") ) {  ret = ps.Env(aMtds[mi].substring(1) );
        // get field value
        } else if ( aMtds[mi].startsWith("&") ) {  ret = ret.getClass().getField(aMtds[mi].substring(1)).get(ret);            
        // get hashtable value
        } else if ( aMtds[mi].startsWith("#") ) {
          // The key is the text after '#'. A missing key gives null.
          ret = ((Hashtable)ret).get(aMtds[mi].substring(1));          
        } else if( aMtds[mi].endsWith("()")  ) { 
           // Only public methods taking no parameters are found. A name that is missing or needs
           // arguments throws, and that exception becomes the result.
           mt = ret.getClass().getMethod( aMtds[mi].substring(0,aMtds[mi].length()-2), (Class[])null);
           ret = mt.invoke(ret, (Object[])null);

        } else ret = aMtds[mi];           
      
    }catch (Exception e) {
      // Reflective calls wrap the method's own exception, so its cause is returned when present.
      ret = e;
      // if invocation error, return cause
      if( e.getCause() != null ) ret = e.getCause();
    }
    return ret;
  }
  
  /**
   * Each input element becomes one output line, and each ';' item becomes one column separated by
   * spa. ':' stands for '.' inside items, so "a:b;c" gives the columns "a.b" and "c". An empty fmt
   * gives one column holding the element itself.
   */
  public String Format( Object inp, String fmt, String spa, Dispatcher ps ){
    Object[] oa;
    Object o;  
    if( inp.getClass().isArray() ) oa = (Object[])inp; else oa = new Object[]{ inp };
    if( oa.length == 0 ) return null;
    
    StringBuffer sb = new StringBuffer();
    String[] mtss = fmt.split(";");
    Vector  v;
    
    
    for( int i=0; i<oa.length; i++){  
      
      if( i>0 ) sb.append( Arr.endl );
      
      for( int j=0; j<mtss.length; j++){
        
        // A fresh register per column keeps values pushed with ">>" from leaking into the next
        // column.
        v = new Vector<Object>();
        o = invoke(  oa[i], mtss[j].replace(':','.'), ps, v );
        
        // Newlines inside values are turned into "//" and CR is dropped, so each element stays on
        // one output line.
        sb.append( ( j>0 ? spa : "" ) + Arr.Array2Str( o, spa, spa ).replace("\n", "//").replace("\r", ""));
      }      
    }
    
    return sb.toString();
  }
  
  public static void Register( Dispatcher ps ){
    // A single enclosing instance is shared because the inner handlers, such as H_Format, call its
    // Format method.
    M_RunTime il = new M_RunTime();
    
    ps.AddHandler("format", il.new H_Format() );
    ps.AddHandler("info", il.new H_ObjectInfo() );
    ps.AddHandler("!", il.new H_Invoke() ); 
    ps.AddHandler("ht", il.new H_Map() ); 
    ps.AddHandler("exit", il.new H_Exit() ); 
    ps.AddHandler("set", il.new H_Set() ); 
    ps.AddHandler("sys", il.new H_System() );
    ps.AddHandler("test", il.new H_Test() );  
    ps.AddHandler("cat", il.new H_Cat() );  
    ps.AddHandler("__if", il.new H_if() );  

  }
  
  /**
   * Parses -par as both int and long, doubles it, and prints the binary form read back as a long.
   * For example, "5" prints 10, 10, 1010 and 10.
   */
  public class H_Test extends M_Base{
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      String s0 = ((String)ps.Input("-par", 1));
      int i0 = Integer.parseInt( s0 ), i1 = i0 * 2;
      long  l0 = Long.parseLong(s0), l1 = l0 * 2;
      System.out.println( "Integer: " + i1 +", Long: "+ l1  );
      s0 = Integer.toBinaryString( i1 );
      System.out.println( "BinS: " + s0 +", ToLong:" + Long.parseLong( s0, 2) );      
      return null;
    }    
  }
  
  /**
   * -mtd selects "exec" (runs -cmdl and returns the Process), "prop" (system property named by
   * -name) or "version" (the title). Other values return null.
   */
  public class H_System extends M_Base{
    Vector<String> argv = new Vector<String>();
    
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      String mtd = (String) ps.Input("-mtd", 1);
      
      if("exec".equals(mtd)){ return Runtime.getRuntime().exec( (String)ps.Input("-cmdl", 2) );
      } else if("prop".equals(mtd)){ return System.getProperty((String)ps.Input("-name", 2));
      } else if("version".equals(mtd)){ return Main.STR_TITLE; }      
      
      return null;
    }    
  }
  
  /**
   * With no arguments the defaults make p1 equal p2 and p3 "==", so null is returned. "__if a b"
   * returns CW_SKIP, and so does any p3 other than "==".
   */
  public class H_if extends M_Base{
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      String p1 = (String) ps.Input( "-p1", 1, "." ), p2 = (String) ps.Input( "-p2", 2, "." ), p3 = (String) ps.Input( "-p3", 3, "==" );      
      if( !( p1.equals( p2 ) && "==".equals( p3 ) ) )  return Dispatcher.CW_SKIP;
      return null; 
    }    
  }
  
  /**
   * Appends the -str value asked for at positions 1, 2, 3 and so on, stopping at the first null or
   * empty one. Values a, b, then null give "ab".
   */
  public class H_Cat extends M_Base{
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      int P=1;String s="", s0;      
      while( (s0=((String)ps.Input("-str", P++)))!=null && s0.length()>0 ) s+=s0;
      return s;
    }    
  }
  
  /**
   * Only the "echo" parameter is handled. echo_on becomes true only when -val is "on", and any
   * other value turns it off.
   */
  public class H_Set extends M_Base{
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      if(  "echo".equals( (String)ps.Input("-par", 1) ) ) ps.echo_on = "on".equals(ps.Input("-val", 2));
      return null;
    }    
  }
  
  public class H_Invoke extends M_Base{    
    Object o=null; 
    
    /**
     * Applies -p2, -p3 and so on, each as its own path with a fresh register, to the previous
     * result. It stops at the first "." value, which is also the default for an absent argument.
     */
    private Object inv( Object o0, int P, Dispatcher ps ) throws Exception{
      String mA = (String)ps.Input("-p"+P, P, "." );
      if( ".".equals(mA) ) return o0; 
      return inv( invoke( o0, mA, ps , new Vector<Object>()), P+1, ps ); 
    }
    
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      
      Object o = ps.Input("-object", 1 , "$%");
      
      // '@name' opens the named file as an additional script stream
      if( o.toString().startsWith("@") ) {
        // For an object starting with "@", the name after '@' with '#' replaced by '.' is opened
        // as a new script stream. For example, "@run#txt" opens run.txt, and the reader is
        // returned.
        System.out.println(  cmd );
        
        FileReader fr = new FileReader( ((String) o).substring(1).replace('#', '.') );
        ps.AddStream( fr,  true );  
        
        return fr;
      }
      
      return inv( o, 2, ps );
    }    
  }
  
  /**
   * Lists public field values, then calls public methods whose names start with "get" or "is".
   * Under the default "valid_only" failures are left out. Method numbers follow the full method
   * array, so gaps appear where non-getters were skipped.
   */
  public class H_ObjectInfo extends M_Base{    
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      Object o = ps.Input("-object", 1 , "$%");      
      boolean vo = "valid_only".equals( ps.Input("-show", 2, "valid_only") );
      String ln="", nl=Arr.endl, ret=""; Object o2=null;
      Field[] olf = o.getClass().getFields();
      
      ret = "Number of fields: " + olf.length + nl;
    
      for( int i=0; i < olf.length; i++ )
      try{ ret += (ln=(i   + ". " + olf[i].getName() + ": " ))+olf[i].get(o)+nl ;
      } catch (Exception e) { if( !vo ) ret += ln + e.getCause() + nl; }
      
      Method[] olm = o.getClass().getMethods();
      ret += nl + "Number of properties: " + olm.length + nl;
    
      // only getters are invoked: another method may change or end the object
      for( int i=0; i < olm.length; i++ )
      if( olm[i].getName().startsWith("get") || olm[i].getName().startsWith("is") )
      try{ ret += ( ln = ( i + ". " + olm[i].getName() + "(): " ))+olm[i].invoke(o, (Object[]) null) + nl ;
      } catch (Exception e) { if( !vo ) ret += ln + e.getCause() + nl; }
      
      return ret;
    }    
  }
  
  /**
   * Uses the Hashtable stored in the dispatcher variable -name, replacing any non-Hashtable value
   * with a new empty one. "add" stores -value (position 3) under -key (position 4). The key
   * defaults to the current size, so keys run "0", "1" and so on. "get" reads -key at position 3,
   * and other modes return the whole table.
   */
  public class H_Map extends M_Base{  
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      
      Object mA = ps.Input("-mode", 1 );      
      Object nA = ps.Input("-name", 2 );
      
      Object o= ps.Env(nA);
      Hashtable ht;
      if (!( o instanceof Hashtable ) ) ps.Set(nA, ht =  new Hashtable() );
      else ht = (Hashtable)o;      
      
      if("add".equals(mA)) ht.put( ""+ps.Input("-key", 4, ""+ht.size()), ps.Input("-value", 3 ) );
      else if ("get".equals(mA)) return ht.get(ps.Input("-key", 3 )); 
            
      return ht;      
    }    
  }
  
  public class H_Exit extends M_Base{    
    public Object Do( String cmd, Dispatcher ps ) throws Exception{
      return Dispatcher.CW_EXIT;
    }    
  }
     
  public class H_Format extends M_Base{
    
    /**
     * -fmt defaults to "", which leaves each element unchanged, and -delim defaults to "|". A null
     * input returns null without formatting.
     */
    public Object Do( String cmd, Dispatcher ps ) throws Exception{      
      Object o = ps.Input("-input", 1);
      String f = (String)ps.Input("-fmt", 2, "");      
      String sp = (String)ps.Input("-delim", 3, "|" );
      
      return o==null ? o : Format( o, f, sp, ps);
    }
    
  }
  
}
