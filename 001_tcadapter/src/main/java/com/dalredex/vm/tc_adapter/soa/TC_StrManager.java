package com.dalredex.vm.tc_adapter.soa;

import com.dalredex.vm.tc_adapter.helpers.Structure;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.ItemRevision;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Caches assemblies by their top item and resolves occurrences by path.<br>
 * An occurrence path is built from the ids of the BOM lines from the top down,
 * each id prefixed by the path separator; an id is the sequence number and the
 * revision id joined by the position separator.
 */
public class TC_StrManager {

  private TC_StrManager() {
  }

  /**
   * Both separators are read once from system properties when the class loads. They are matched
   * literally, never as a regex. The path separator defaults to two backslash characters.
   */
  private static final String POS_SEPARATOR = System.getProperty("Preferences.Output.POS_SEPARATOR", "_");
  private static final String PATH_SEPARATOR = System.getProperty("Preferences.Output.PATH_SEPARATOR", "\\\\");

  /**
   * Returns the cached assembly for the path, loading it on first use.<br>
   * The key is the text after the first position separator up to the first path separator.
   *
   * @param path Occurrence path
   * @param expand Expand the whole BOM structure instead of loading only the top line
   * @return The assembly
   * @throws Exception Exception
   */
  private static Assembly get_Assembly(String path, boolean expand) throws Exception {
		// Drops everything up to the first position separator, so the key is the part of the top
		// line id after its separator. With "_" and a path of separator + "10_X" + separator +
		// "20_Y", the key is "X". If the separator is absent, indexOf gives -1, and a
		// one-character separator keeps the whole path.
		path = path.substring(path.indexOf(POS_SEPARATOR) + POS_SEPARATOR.length());
		String key = path.split(Pattern.quote(PATH_SEPARATOR), 2)[0];
    Assembly asm = assemblies.get(key);
    if (asm == null || expand && !asm.expanded) {
      System.out.println("---> Get top item revision");
      ItemRevision itmrev = DataManager.getItemRevision(key);
      System.out.println("<---");
      System.out.println("---> Get top BOMLine");
      BOMLine topbl = DataManager.getTopBOMLine(itmrev);
      System.out.println("<---");
      if (expand) {
        System.out.println("---> Expand whole BOM str");
        Structure str = DataManager.expandStr(topbl);
        System.out.println("<---");
        asm = new Assembly(str);
      } else {
        asm = new Assembly(topbl);
      }
      assemblies.put(key, asm);
    }
    return asm;
  }

  public static Object[] get_Assemblies() {

    return assemblies.keySet().toArray();
  }

  /**
   * Entries are never removed. An assembly loaded by get_Occurrence with its top line only is
   * loaded again, fully expanded, by the first get_BOM on the same key.
   */
  private static HashMap<String, Assembly> assemblies = new HashMap<String, Assembly>();

  public static Occurrence get_Occurrence(String path) throws Exception {
    return get_Assembly(path, false).get_Occurrence(path);
  }

  public static Object[] get_BOM(String key) throws Exception {
    // The leading position separator makes get_Assembly strip just that prefix, so the key is used
    // as given up to the first path separator.
    Assembly asm = get_Assembly(POS_SEPARATOR + key, true);
    return asm.bomlns.toArray();
  }

  private static class Assembly {

    private HashMap<String, Occurrence> map = new HashMap<String, Occurrence>();
    private Vector<Occurrence> bomlns = new Vector<Occurrence>();
    private boolean expanded;

    private Assembly(BOMLine topbl) throws Exception {
      Occurrence occ = new Occurrence(topbl, 0);
      // put returns any earlier occurrence with the same path, which is chained in slave_occ. The
      // map holds the newest, while bomlns keeps every line.
      occ.slave_occ = map.put(occ.path, occ);
      bomlns.add(occ);
    }

    private Assembly(Structure str) throws Exception {
      if (str == null) {
        return;
      }
      expanded = true;
      // The structure is flattened in the order toArray gives, and each element's item must be a
      // BOMLine.
      Structure[] childs = str.toArray();
      for (Structure child : childs) {
        Occurrence occ = new Occurrence((BOMLine) child.item, child.getLevel());
        occ.slave_occ = map.put(occ.path, occ);
        bomlns.add(occ);
      }
      System.out.println("    size=" + bomlns.size());
    }

    /**
     * Appends every child of occ that is not loaded yet. A path already present is replaced in the
     * map and the earlier occurrence is chained in slave_occ.
     */
    private void loadChildren(Occurrence occ) throws Exception {
      System.out.println("\n\n---------- Load children for: " + occ.path);
      int level = occ.level + 1;
      System.out.println("---> Expand one level ");
      StructureManagement.ExpandPSData[] childlines = DataManager.expandOneLevel(occ.bl).children;
      System.out.println("<--- One level expansion done: size=" + childlines.length);
      for (StructureManagement.ExpandPSData pair : childlines) {
        if (bomlns.stream().anyMatch(o -> o.bl.equals(pair.bomLine))) {
          continue;
        }
        Occurrence child_occ = new Occurrence(pair.bomLine, level);
        child_occ.slave_occ = map.put(child_occ.path, child_occ);
        bomlns.add(child_occ);
      }
      System.out.println("\n--- Load children done");
    }

    // Loads the children of the parent occurrence (recursively) when the path is not known yet
    private Occurrence get_Occurrence(String path) throws Exception {
      Occurrence occ = map.get(path);
      if (occ != null || path == null) {
        return occ;
      }
      String parentPath = getParentPath(path);
      // Parents are resolved first, so the recursion stops at the nearest ancestor already in the
      // map, such as the top line, or at a path with no separator left (null: not found).
      occ = get_Occurrence(parentPath);
      if (occ == null) {
        return null;
      }
      loadChildren(occ);
      // Null when the path is not among the children just loaded.
      return map.get(path);
    }

    private String getParentPath(String path) {
      if (path == null) {
        return path;
      }
      int pathPos = path.lastIndexOf(PATH_SEPARATOR);
      // With "/" as separator, "/10_A/20_B" gives "/10_A". A path with no separator gives null.
      return pathPos < 0 ? null : path.substring(0, pathPos);
    }
  }

  /**
   * A BOM line together with its path and level in the assembly.
   *
   * @see TC_StrManager
   */
  public static class Occurrence {

    public String path;
    public String id;
    public BOMLine bl;
    public int level;
    public Occurrence slave_occ;

    /**
     * The id is the sequence number, the position separator and the revision id from TC_Object. A
     * null line gives null, and an unconfigured revision throws.
     */
    public static String getId(BOMLine bl) throws Exception {
      if (bl == null) {
        return null;
      }
      ItemRevision rev = (ItemRevision) bl.get_bl_revision();
      if (rev == null) {
        throw new Exception("BOMLine ItemRevision not configured");
      }
      return bl.get_bl_sequence_no() + POS_SEPARATOR + TC_Object.getID(rev);
    }

    /**
     * Same form but with the item id, so the result does not change across revisions. There are no
     * null checks.
     */
    public static String getUnpreciseId(BOMLine bl) throws Exception {
      return bl.get_bl_sequence_no() + POS_SEPARATOR + ((ItemRevision) bl.get_bl_revision()).get_item_id();
    }

    public static BOMLine getRootBL(BOMLine bl) throws Exception {
      BOMLine pBL = getParent(bl);
      return pBL != null ? getRootBL(pBL) : bl;
    }

    public static BOMLine getParent(BOMLine bl) throws Exception {
      return (BOMLine) bl.get_bl_parent();
    }

    public static String get_path(BOMLine bl) throws Exception {
      BOMLine parent = (BOMLine) bl.get_bl_parent();
      // Built from the root down, each level adding the separator and its id. A root "10_A" with a
      // child "20_B" gives separator + "10_A" + separator + "20_B", so every path starts with the
      // separator.
      return (parent != null ? get_path(parent) : "") + PATH_SEPARATOR + getId(bl);
    }

    public Occurrence(BOMLine bl, int level) throws Exception {
      this.bl = bl;
      // Computing the path walks the whole parent chain for each occurrence.
      path = get_path(this.bl);
      id = getId(this.bl);
      this.level = level;
    }

    public BOMLine get_ParentBOMLine() throws Exception {
      return Occurrence.getParent(bl);
    }
  }
}
