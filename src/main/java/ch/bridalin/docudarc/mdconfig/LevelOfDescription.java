/*
 * Loads all levels of description once, when the class is first used, from the levels.xml resource
 * next to it, and serves them by name. Each level keeps the set of level names allowed beneath it
 * and its metadata element definitions in file order.
 */
package ch.bridalin.docudarc.mdconfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A level of description of the EAD (such as Fonds, Series, File, Item): the levels that it
 * allows below it, and its metadata elements in order. The levels come from the configuration
 * file levels.xml beside this class.
 */
public class LevelOfDescription {

  /**
   * Keeps file order; a repeated level name replaces the earlier level but keeps its original
   * position.
   */
  private static final Map<String, LevelOfDescription> levels = new LinkedHashMap<String, LevelOfDescription>();
  private static final String levelNameForNewNodes;

  static {
    try (InputStream in = LevelOfDescription.class.getResourceAsStream("levels.xml")) {
      Document configuration = new SAXReader().read(in);
      levelNameForNewNodes = configuration.getRootElement().attributeValue("forNewNodes");
      for (Element levelElement : configuration.getRootElement().elements("level")) {
        LevelOfDescription level = new LevelOfDescription(levelElement);
        levels.put(level.name, level);
      }
    }
    catch (DocumentException | java.io.IOException ex) {
      // Any read or parse failure makes the class unusable, so every later use fails instead of
      // seeing an empty configuration.
      throw new ExceptionInInitializerError(ex);
    }
  }

  private final String name;
  private final Set<String> subLevelNames;
  private final Map<String, LevelMetadataElement> dynamicMetadataElements = new LinkedHashMap<String, LevelMetadataElement>();


  private LevelOfDescription(Element levelElement) {
    name = levelElement.attributeValue("name");
    // "Series File" gives {Series, File}. Without the attribute the set holds only the empty
    // string, so no named level is allowed.
    subLevelNames = new HashSet<String>(Arrays.asList(levelElement.attributeValue("subLevels", "").split("\\s+")));
    for (Element element : levelElement.elements("element")) {
      LevelMetadataElement lmde = new LevelMetadataElement(element);
      dynamicMetadataElements.put(lmde.getId(), lmde);
    }
  }


  /** @return the configured level of that name, or null */
  public static LevelOfDescription get(String name) {
    return levels.get(name);
  }

  /** @return the level that the configuration names for new nodes */
  public static LevelOfDescription getForNewNodes() {
    // Null when the configuration names no level for new nodes, or names one it does not define.
    return levels.get(levelNameForNewNodes);
  }


  public String getName() {
    return name;
  }

  public boolean allowsSubLevel(String levelName) {
    return subLevelNames.contains(levelName);
  }

  /** @return the metadata elements by id */
  public Map<String, LevelMetadataElement> getDynamicMetadataElements() {
    // The live map, not a copy, so changes by a caller alter the level for every user.
    return dynamicMetadataElements;
  }

  /** @return the metadata elements in their configured order */
  public List<LevelMetadataElement> getDynamicMetadataElementsOrdered() {
    // A fresh list on each call, in configuration order.
    return new ArrayList<LevelMetadataElement>(dynamicMetadataElements.values());
  }

  public LevelMetadataElement getDynamicMetadataElement(String id) {
    return dynamicMetadataElements.get(id);
  }

  @Override
  public String toString() {
    return name;
  }
}
