import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/** Compress file with Huffman compressor. */
public class RefCompress {

  /* parent, lchild, and rchild link the nodes of the Huffman tree. */
  private RefCompress parent, lchild, rchild;
  private int bit, data, count;

  /** Create a new leaf node. */
  private RefCompress(int data, int count) {
    initLeaf(data, count);
  }
  
  /** Create a new internal node. */
  private RefCompress(RefCompress parent, RefCompress lchild, RefCompress rchild,
		      int bit, int data, int count) {
    initNode(parent, lchild, rchild, bit, data, count);
  }

  /** Build Huffman tree and return its root; codes receives the leaf node of each byte. */
  private static RefCompress buildHuffman(int[] freq, RefCompress[] codes) {
    Vector vector = new Vector(freq.length);
    for (int i = 0; i < freq.length; i++) {
      codes[i] = new RefCompress(i, freq[i]);
      if (codes[i].count > 0) {
	// Only bytes that occur enter the merge; unused bytes keep a parentless leaf. Insertion at
	// index 0 leaves the vector in descending byte order.
	vector.insertElementAt(codes[i], 0);
      }
    }
    /* Now repeatedly merge. */
    while (vector.size() > 1) {
      RefCompress n1 = removeSmallest(vector);
      n1.bit = 0;
      RefCompress n2 = removeSmallest(vector);
      n2.bit = 1;
      // The smaller node becomes the 0 branch; the merged node goes to the front, so it wins ties
      // in later merges.
      RefCompress n = new RefCompress(null, n1, n2, 0, 0, n1.count + n2.count);
      n1.parent = n2.parent = n;
      vector.insertElementAt(n, 0);
    }
    RefCompress root = null;
    // Empty input gives an empty vector and a null root.
    if (vector.size() > 0) {
      root = (RefCompress)vector.elementAt(0);
    }
    return root;
  }

  /** Get the entropy of the given counts. I.e, - Sum(p_i * log(p_i)). */
  private static double getEntropy(int[] freq) {
    double ent = 0;
    double size = getTotalCount(freq);
    // Reciprocal of ln 2, converting natural logs to bits; counts {1, 1} give p = 0.5 each and
    // entropy 1 bit.
    double oneOverLog2 = 1/Math.log(2);
    if (size == 0) {
      return 0;
    }
    for (int i = 0; i < freq.length; i++) {
      if (freq[i] != 0) {
	double p_i = freq[i]/size;
	ent += p_i*Math.log(p_i)*oneOverLog2;
      }
    }
    return -ent;
  }

  /** Get a table with the number of occurrences of each byte in the given file. */
  private static int[] getFreqs(InputStream data) {
    int[] freqs = new int[256];
    int nextByte = 0;
    while (true) {
      try {
        nextByte = data.read();
      }
      catch (IOException e) {
	System.err.println(e);
	System.err.println("That shouldn't have happened.  Exiting...");
	System.exit(-1);
      }
      // If we're at the end of the stream, break out of the loop.
      if (nextByte < 0) break;
      //Otherwise, add the byte at which we're currently looking to our table.
      freqs[nextByte]++;
    }
    return freqs;
  }
  
  /**
   * Summed in a long so the total of many int counts does not overflow.
   */
  private static long getTotalCount(int[] freq) {
    long count = 0;
    for (int i = 0; i < freq.length; i++) {
      count += freq[i];
    }
    return count;
  }

  public static void main(String[] argv) throws IOException {
    InputStream infile;
    OutputStream outfile;
    
    if (argv.length < 2) {
      usage();
    }
    
    /* Don't try to compress a file in place; results will be undefined. */
    if (argv[0].equals(argv[1])) {
      System.err.println("infile and outfile must be different files.");
      // usage() exits, so argv[1] is only read when two arguments exist.
      usage();
    }
    
    /* Walk through the input file and calculate the byte frequencies. */
    infile = openInput(argv[0]);
    System.out.print("Reading " + argv[0] + " to compute byte frequencies...");
    System.out.flush();
    int[] freqs = getFreqs(infile);
    System.out.println(" done.");
    System.out.flush();
    infile.close();
    
    /* Now build the Huffman tree. */
    RefCompress[] codes = new RefCompress[freqs.length];
    System.out.print("Constructing Huffman compression code...");
    System.out.flush();
    RefCompress root = buildHuffman(freqs, codes);
    System.out.println(" done.");
    System.out.flush();
    
    /* Now write the compressed file. */
    outfile = openOutput(argv[1]);
    // The frequency header precedes the coded bits; the input is then read a second time, and both
    // reads must see the same bytes.
    writeCodeRep(freqs, root, codes, outfile);
    infile = openInput(argv[0]);
    System.out.print("RefCompressing " + argv[0] + " to " + argv[1] + " ...");
    System.out.flush();
    int outBits = translate(infile, outfile, codes); 
    System.out.println(" done.");
    System.out.flush();
    infile.close();
    outfile.close();

    /* Get statistics. */
    double entropy = getEntropy(freqs);
    long inputSize = getTotalCount(freqs);
    if (inputSize > 0) {
      double avgLength = (double)outBits/inputSize;
      System.out.println("Input sequence has entropy " + entropy + " bits.");
      System.out.println("Huffman code has average length " + avgLength + " bits.");
      System.out.println("Difference is " + (avgLength - entropy) + " bits per symbol, on average.");
    
      File inFile = new File(argv[0]);
      File outFile = new File(argv[1]);
      long inLength = inFile.length();
      long outLength = outFile.length();
      // Integer percentage, truncated; outLength includes the 1024-byte header.
      long ratio = 100*outLength/inLength;
      System.out.println(argv[1] + " is " + outLength + " bytes, which is " + ratio + 
		         "% the size of " + argv[0]);
    }
  }

  private static InputStream openInput(String file) {
    InputStream is = null;
    try {
      is = new FileInputStream(file);
    }
    catch (FileNotFoundException e) {
      System.err.println("Couldn't open " + file + " for reading! Exiting...");
      System.exit(-1);
    }
    return is;
  }

  private static OutputStream
  openOutput(String file) {
    OutputStream os = null;
    try {
      os = new FileOutputStream(file);
    }
    catch (IOException e) {
      System.err.println("Couldn't open " + file + " for writing! Exiting...");
      System.exit(-1);
    }
    return os;
  }

  /** Output the bits in code to file. */
  private static int outputBits(RefCompress node, int[] cache, int[] cachedBits, OutputStream out) 
  throws IOException {
    /* if we're at the root */
    if (node.parent == null) {
      return 0;
    }
    int result = outputBits(node.parent, cache, cachedBits, out);
    /* put node.bit on the end of the cache. */
    cache[0] = cache[0] | (node.bit << cachedBits[0]);
    cachedBits[0]++;
    /* now, output a byte. */
    if (cachedBits[0] > 7) {
      out.write(cache[0]);
      cache[0] = 0;
      cachedBits[0] = 0;
    }
    return result+1;
  }
  
  /* Remove the smallest element from the vector and return it. */
  private static RefCompress removeSmallest(Vector l) {   
    if (l.isEmpty()) {
      return null;
    }
    RefCompress smallest = (RefCompress)l.elementAt(0);
    int sindex = 0;
    // Strict < keeps the first minimum, the one nearest the front; the tree shape depends on this
    // tie-break and on insertion order.
    for (int i = 1; i < l.size(); i++) {
      RefCompress n = (RefCompress)l.elementAt(i);
      if (n.count < smallest.count) {
	smallest = n;
	sindex = i;
      }
    }
    l.removeElementAt(sindex);
    return smallest;
  }

  /* Translate using code.  Return the number of bits output. */
  private static int
  translate(InputStream in, OutputStream out, RefCompress[] code)
  throws IOException {
    int outBits = 0;
    int next = 0;
    // Single-element arrays keep the partial byte and its bit count shared across outputBits
    // calls.
    int[] cache = new int[1];
    int[] cachedBits = new int[1];
    while ((next = in.read()) >= 0) {
      outBits += outputBits(code[next], cache, cachedBits, out);
    }
    /* Be sure to flush the last byte of output. */
    if (cachedBits[0] != 0) {
      out.write(cache[0]);
    }
    return outBits;
  }

  private static void usage() {
    System.err.println("Usage:  java RefCompress infile outfile");
    System.exit(-1);
  }

  /** Write a canonical representation of the code to out. */
  private static void writeCodeRep(int[] freqs, RefCompress code, RefCompress[] codes, 
				   OutputStream out) throws IOException {
    /* For now, represent the code implicitly by the table of byte frequencies. */
    byte[] arr = new byte[4];
    // Writes 256 counts of 4 bytes each, low byte first, making a 1024-byte header; 300 (0x12C)
    // becomes 2C 01 00 00.
    for (int i = 0; i < freqs.length; i++) {
      /* Write out freqs[i] as a byte array of size 4. */
      arr[0] = (byte)(freqs[i] & 0xFF);
      arr[1] = (byte)(freqs[i]>>>8 & 0xFF);
      arr[2] = (byte)(freqs[i]>>>16 & 0xFF);
      arr[3] = (byte)(0xFF & freqs[i]>>>24);
      out.write(arr, 0, 4);
    }
  }

  private void initLeaf(int data, int count) {
    initNode(null, null, null, 0, data, count);
  }

  private void initNode(RefCompress parent, RefCompress lchild, RefCompress rchild, 
			int bit, int data, int count) {
    this.parent = parent;
    this.lchild = lchild;
    this.rchild = rchild;
    this.bit = bit;
    this.data = data;
    this.count = count;
  }
}
