package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Hashtable;

/**
 * An object that knows how to render itself as a {@link Legend} item.
 */
public class LegendItem extends Data
{
    private static final long serialVersionUID = -8343710856085314908L;
    private static final int check = Messages.check(1);
    
  private ChartNode node;
  private int type;
    
  public LegendItem(Legend legend, int type, ChartNode node)
  { super(legend);
    this.node = node;
    this.type = type;
  }

  // The node is cloned as well, so the copy has its own attributes.
  public Object clone(Hashtable cloned)
  { LegendItem clone = (LegendItem)super.clone(cloned);
     // The node is cloned with the same table, so the copy gets its own node.
     clone.node = (ChartNode)node.clone(cloned);
    
    return clone;
  }
    
  /** 
   * Paint this legend at the current cursor.
   */
  public void paint(Draw draw)
  {
    if(!getPaint())
    { return;
    }
    
    Legend legend = (Legend)getAxis();
    // Marks the node as drawn in a legend while this item paints; the mark is cleared at the end.
    node.setAttribute("DrawingLegend#", Boolean.TRUE);
    
    // map the legend origin to device coordinates and size the symbol
    int point[] = new int[2];
    legend.mapUserToDevice(0.0, 1.0, point);
    point[1] += 2;
    // Symbol size in pixels, scaled with the font: at scale 1.5, t = 15 and half = 7.
    int t = (int)Math.round(10.0 * draw.getScaleFont());
    int half = t/2;
    Text title = node.getTitle();
    if(title == null)
    { title = new Text("");
    }
    Text text = new Text(title.getString());
    
    draw.setNode(this);
    draw.startText(); //set to this node
    
    // draw the label at the reset position (left, top alignment)
    text.setDefaultAlignment(TEXT_X_LEFT + TEXT_Y_TOP);
    // Text starts 1.5 symbol widths right, 15 pixels when t = 10.
    int dx = (int)(1.5 * t);
    Dimension d = draw.drawText(text, point[0] + dx, point[1]);

    draw.endText(); //resets draw to parent( the legend)
    // With t = 10 and text 40 wide, the width is 5 + 15 + 40 = 60.
    Dimension sz = new Dimension(half + dx + d.width, d.height);
    // Symbols are centered on the text's vertical middle.
    int h = d.height/2;
    
    draw.setNode(node); //use this item's attributes
    
    // draw the fill
    if(isBitSet(type, DATA_TYPE_FILL))
    { draw.startFill();
      draw.fillRectangle(point[0], point[1] + h - t/2, t, t);
      draw.endFill();
    }

      // draw the marker
    if(isBitSet(type, DATA_TYPE_MARKER))
    { boolean attributeEncountered = 
             node.isAttributeSetAtThisNode("MarkerSize");
      // The marker is drawn at a fixed 0.75; the node's size is then restored, or cleared if it
      // was only inherited, so the node's attributes end unchanged.
      double size = node.getMarkerSize();
      node.setMarkerSize(0.75);
      draw.startMarker();
      draw.drawMarker(point[0] + t/2, point[1] + h);
      draw.endMarker();
      if(attributeEncountered)
      {  node.setMarkerSize(size);  //reset
      }
      else //return this node attribute back to uninitialized state
      {  node.setAttribute("MarkerSize", null);
      }
    }    
  
      // draw the line
    if(isBitSet(type, DATA_TYPE_LINE))
    { draw.startLine();
      draw.drawLine( point[0], point[1] + h,  point[0]+ t, point[1]+h);
      draw.endLine();
    } 
    
      // draw the Image (if any)
   if(isBitSet(type, DATA_TYPE_PICTURE))
    { Image legendImage = node.getImage();
      draw.startImage();
      draw.drawImage(legendImage, point[0], point[1] + h - 
      				legendImage.getHeight(null)/2);
      draw.endImage();
    }
  
    // done
     setSize(sz);
    node.setAttribute("DrawingLegend#", null);
  }
    
  public Text getNodeTitle()
  { return node.getTitle();
  }
  public ChartNode getNode()
  { return node;
  }
}
