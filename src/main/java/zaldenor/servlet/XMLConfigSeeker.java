/*
 * Walks a DOM tree with a cursor. seekPoint is the current node, and setSeekPoint keeps its
 * attribute map and the flag for whether one exists in step with it. Every move helper finds a
 * target node and hands it to setSeekPoint, which refuses null, so a failed move returns false and
 * leaves the cursor where it was. Nothing works until a constructor has set init, which needs a
 * non-null start node or a loaded XMLConfigReader.
 */
package zaldenor.servlet;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLConfigSeeker
{

	/**
	 * Topmost element ancestor of the start node; setToRoot returns here.
	 */
	private Node        rootNode;
	private Node        seekPoint;
	private NodeList    childList;

    /**
     * Attributes of the current node, or null when it is not an element, such as the Document
     * node.
     */
    private NamedNodeMap attrMap;
	private boolean init;
	private boolean initAttrs;
	
    /**
     * <p> 주어진 Node 를 Seeking 시작 지점으로 설정
     * @param aNode		시작 지점 Node
     */
    public XMLConfigSeeker(Node aNode)
    {
        this.rootNode = null;
        this.seekPoint = null;
        this.childList = null;
        this.init = false;
        this.initAttrs = false;
        this.attrMap = null;

        // A null start node leaves init false, so every accessor returns its empty value.
        if(aNode == null)      return;
		if(!setSeekPoint(aNode)) return;


        // The loop body is empty: the condition climbs one parent at a time while the parent is an
        // element, so the climb stops below the Document node. Starting at b in <a><b/></a>, the
        // cursor climbs to a, which becomes rootNode.
        do {
            ;
        }
        while(this.seekPoint.getParentNode() instanceof Element && this.setSeekPoint(this.seekPoint.getParentNode()));

        this.rootNode = this.seekPoint; 
        // Puts the cursor back on the start node after the climb.
        this.setSeekPoint(aNode);
        this.init = true;
    }

    /**
     * <p>보통 생성 시 root node 가 필요하다
     * @param	aParser <p> Root Node 를 가져올 XMLConfigReader
     */
    public XMLConfigSeeker(XMLConfigReader aParser)
    {
        this.rootNode = null;
        this.seekPoint = null;
        this.childList = null;
        this.attrMap = null;
        this.init = false;
        this.initAttrs = false;

        if(aParser == null)     return;
                
        // getRootNode returns null for an unloaded reader, so init stays false.
        this.rootNode = aParser.getRootNode();
		if(this.setSeekPoint(this.rootNode)) this.init = true;
	
	}

	public boolean setToRoot() 
	{
		return (this.init) ? this.setSeekPoint(this.rootNode) : false;
	}

	/**
	 * For null it returns false without changing anything, which is how every move signals failure
	 * while keeping its position.
	 */
	private boolean setSeekPoint(Node aNode)
	{
		if(aNode == null) return false;

		this.seekPoint = aNode;
		this.childList = this.seekPoint.getChildNodes();
        
        this.attrMap = this.seekPoint.getAttributes();
        // Only element nodes carry an attribute map, so this is false on text, document and
        // similar nodes.
        this.initAttrs = (this.attrMap != null);

		return true;
	}

	private Node getFirstChildByType(int aType)
	{
		if(!this.init) return null;
	
		Node aNode = this.seekPoint.getFirstChild();
		if(aNode == null) return null;

		do {
			if(aNode.getNodeType() == aType) return aNode;
		}
		while((aNode = aNode.getNextSibling() ) != null);

		return null;
	}


	private Node getNextSiblingByType(int aType)
	{
		if(!this.init) return null;

		Node aNode = this.seekPoint.getNextSibling();
		if(aNode == null) return null;
		
		do 
		{
			if(aNode.getNodeType() == aType) return aNode;
		}
		while((aNode = aNode.getNextSibling()) != null);

		return null;
	}



	/**
	 * Compares node names case-sensitively, so a text node matches only the literal name "#text".
	 */
	private Node getNextSiblingByName(String aName)
	{
		if(!this.init) return null;

		Node aNode = this.seekPoint.getNextSibling();
		if(aNode == null) return null;
		
		do 
		{
			if(aNode.getNodeName().equals(aName)) return aNode;
		}
		while((aNode = aNode.getNextSibling()) != null);

		return null;
	}

	private Node getPrevSiblingByName(String aName)
	{
		if(!this.init) return null;
	
		Node aNode = this.seekPoint.getPreviousSibling();
		if(aNode == null) return null;
		
		do 
		{
			if(aNode.getNodeName().equals(aName)) return aNode;
		}
		while((aNode = aNode.getPreviousSibling()) != null);


		return null;
	}


	private Node getPrevSiblingByType(int aType)
	{
		if(!this.init) return null;
	
		Node aNode = this.seekPoint.getPreviousSibling();
		if(aNode == null) return null;
	
		do 
		{
			if(aNode.getNodeType() == aType) return aNode;
		}
		while((aNode = aNode.getPreviousSibling()) != null);

		return null;
	}


	public int getCurrentNodeType()
	{
		return (this.init) ? this.seekPoint.getNodeType() : -1;
	}


	public String getCurrentNodeName()
	{
		return (this.init) ? this.seekPoint.getNodeName() : null;
	}

	public String getCurrentNodeValue()
	{
		return (this.init) ? this.seekPoint.getNodeValue() : null;
	}

	public int getAttributeLength() 
	{
		// -1 means the current node has no attribute map, which differs from 0 for an element that
		// has no attributes.
		return (this.initAttrs) ? this.attrMap.getLength() : -1;
	}

    /**
     * Returns a two-element array holding the name and then the value, or null for an index
     * outside 0 to length-1.
     */
    public String[] getAttribute(int index) 
    {
        if(!this.initAttrs) return null;

        if(index < this.attrMap.getLength() && index >= 0) {
            Node aNode = this.attrMap.item(index);
            String strAttr[] = new String[2];
         
            strAttr[0] = aNode.getNodeName();
            strAttr[1] = aNode.getNodeValue();
         
            return  strAttr;
        }
        else return null;

    }
    
    public String getAttribute(String attrName)
    {
        if(!this.initAttrs) return null;

        Node aNode = null;

        if((aNode = this.attrMap.getNamedItem(attrName)) == null) return null;
        else return aNode.getNodeValue();
    }



	/**
	 * Only the first text child is used, trimmed, so for <a>\n<b/>x</a> the result is the empty
	 * string rather than "x".
	 */
	public String getText()
	{
		if(!this.init) return null;

		Node aNode = null;

		if((aNode = this.getFirstChildByType(Node.TEXT_NODE)) == null) return null;
		else return aNode.getNodeValue().trim();	
	}

	public boolean moveToFirstChild()
	{
		if(!this.init) return false;
	
		return this.setSeekPoint(this.getFirstChildByType(Node.ELEMENT_NODE));
	}

	public boolean moveToFirstChild(String aName)
	{
		if(!this.init) return false;

		// Remembered so the cursor can be restored when no child has the name.
		Node aNode = this.seekPoint;

		if(this.moveToFirstChild())
		{
			if(this.getCurrentNodeName().equals(aName)) {
				return true;
			}
			else {
				// Searches forward from the first child element, so the first child named aName in
				// document order wins.
				if(this.moveToNext(aName)) return true;
				else this.setSeekPoint(aNode);
			} 
		}

		return false;
	}
	
	public boolean moveToParent()
	{
		if(!this.init) return false;

		// From the root element this moves to the Document node, which has no attribute map.
		return this.setSeekPoint(this.seekPoint.getParentNode());
	}


	public boolean moveToNext()
	{
		if(!this.init) return false;
	
		return this.setSeekPoint(this.getNextSiblingByType(Node.ELEMENT_NODE));
	}


	public boolean moveToNext(String aName)
	{
		if(!this.init) return false;

		return this.setSeekPoint(this.getNextSiblingByName(aName));
	}

	public boolean moveToPrev()
	{
		if(!this.init) return false;
		
		return this.setSeekPoint(this.getPrevSiblingByType(Node.ELEMENT_NODE));
	}


	public boolean moveToPrev(String aName)
	{
		if(!this.init) return false;
	
		return this.setSeekPoint(this.getPrevSiblingByName(aName));
		
	}

	/**
	 * Looks at following siblings first and only then at earlier ones, so a match after the cursor
	 * wins over one before it.
	 */
	public boolean moveToName(String aName)
	{
		if(!this.init) return false;

		return (this.moveToNext(aName)) ? true : this.moveToPrev(aName);
	}


	////=========================================
	//// for test
	////=========================================
	public static void main(String argv[])
	{
		// Manual check against sample.xml in the working directory; it prints the cursor after
		// each move.
		File theFile = new File("sample.xml");

		XMLConfigReader aParser = new XMLConfigReader(theFile,false);
		XMLConfigSeeker seeker = new XMLConfigSeeker(aParser);

		seeker.printNode();
		System.out.println("+down "+seeker.moveToFirstChild()); seeker.printNode(); 
		System.out.println("+Next "+seeker.moveToNext());	 seeker.printNode(); 
		System.out.println("+Next "+seeker.moveToNext());	 seeker.printNode(); 
		System.out.println("+Next "+seeker.moveToNext());	 seeker.printNode(); 
		System.out.println("+Prev "+seeker.moveToPrev());	seeker.printNode();
		System.out.println("+Prev "+seeker.moveToPrev());	seeker.printNode();
		System.out.println("+Prev "+seeker.moveToPrev());	seeker.printNode();
		System.out.println("+Next "+seeker.moveToNext());	 seeker.printNode();
		System.out.println("+search jj "+seeker.moveToName("jj"));		 seeker.printNode();
		System.out.println("+search br "+seeker.moveToName("br"));		 seeker.printNode();
		System.out.println("+up "+seeker.moveToParent());	seeker.printNode(); 
	}

	private void printNode()
	{
		System.out.println("element name \n\t"+this.getCurrentNodeName());
		System.out.println("  Text \n\t  "+this.getText());

		int length = 0;
		// Stops after the name and text when the current node has no attribute map.
		if((length = this.getAttributeLength()) == -1) return;

		for(int idx = 0 ; idx < length ; idx++ ) 
		{
			String[] attr = this.getAttribute(idx);
			System.out.println("\t\tAttr name  : "+attr[0]);
			System.out.println("\t\tAttr value : "+attr[1]);
		}
	}

}
