package eticket.model;

/**
 * A transport association (Verkehrsverbund), identified by its network ID.
 * 
 */
public enum TransportAssociation {
	HVV(35, "Hamburger Verkehrsverbund"), 
	RMV(36, "Rhein-Main-Verkehrsverbund"),
	RMV_TEST(35059, "Rhein-Main-Verkehrsverbund"),
	UNKNOWN(-1, "Unbekannt");

	/**
	 * Network ID, or -1 for UNKNOWN.
	 */
	public final int networkId;
	
	/** Human readable name of the verkehrsverbund.
	 */
	public final String networkName;
	
	TransportAssociation(int networkId, String networkName) {
		this.networkId = networkId;
		this.networkName = networkName;
	}
	
	/**
	 * Look up the transport association for a network ID.
	 * 
	 * @param networkId Network ID
	 * @return Transport association, UNKNOWN if none matches.
	 */
	public static TransportAssociation fromId(int networkId) {
		// Only the RMV and RMV_TEST IDs are matched. Every other ID, including HVV's 35, yields
		// UNKNOWN.
		if (RMV_TEST.networkId == networkId) return RMV_TEST;
		else if (RMV.networkId == networkId) return RMV;
		else return UNKNOWN;
	}
	
	/**
	 * Create a product with fields specific for the transport association of the given network.
	 * @param network Network ID
	 * @return Product object with fields specific for this transport association 
	 */
	public static Product createProduct(int network) {
		// Both RMV IDs share RmvProduct. Any other network gets an EmptyProduct, so callers never
		// receive null.
		if (RMV.networkId == network) return new RmvProduct(network);
		if (RMV_TEST.networkId == network) return new RmvProduct(network);
		return new EmptyProduct(network);
	}
	
}
