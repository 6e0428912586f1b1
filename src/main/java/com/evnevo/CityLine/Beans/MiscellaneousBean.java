/*
 * Holds the reference lists of one master-info response (categories, subcategories, presenters,
 * venues, venue facilities, ticket types, price zones, countries, regions, delivery and payment
 * methods) plus the response time. The constructor delegates to update, which reads each list from
 * its path under MASTER_INFO_LIST. It then either merges the list into the one already held or, on
 * first load, adopts it. The static merge folds a second instance into a first the same way. The
 * class also offers a fixed-order venue sort and a comparator on venue sequence numbers.
 */
package com.evnevo.CityLine.Beans;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.Tools.XML._AbstractSubData;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MiscellaneousBean implements Serializable  { 

	/**
	 * Each list stays null until a response supplies at least one entry with a status for it;
	 * after that it is only replaced with the result of _AbstractBaseBean.merge.
	 */
	public List<CategoryBean> categoryList;
	public List<SubCategoryBean> subCategoryList;
	public List<PresenterBean> presenterList;
	public List<VenueBean> venueList;
	public List<VenueFacilityBean> venueFacilityList;
	public List<TicketTypeBean> ticketTypeList;
	public List<PriceZoneBean> priceZoneList;
	public List<CountryBean> countryList;
	public List<RegionBean> regionList;
	public List<DeliveryMethodBean> deliveryMethodList;
	public List<PaymentMethodBean> paymentMethodList;

	/**
	 * Set from the RESPONSETIME attribute on every update, and overwritten by the delta's value in
	 * the static merge.
	 */
	public Date dtRetrievalDate;

	/**
	 * Construction is simply the first update, so every list starts null and is filled only from
	 * this response.
	 */
	public MiscellaneousBean(_AbstractSubData qr) throws ParseException {
		update(qr);
	}

	public void update(_AbstractSubData qr) throws ParseException {
		// Parsed first, so a response time that fails to parse throws ParseException before any
		// list is touched, leaving the held lists as they were.
		dtRetrievalDate = CLAPIUtil.retrievalRespSdf.parse(qr.getAttribute("RESPONSETIME"));

		// The same steps repeat below for every list: fetch the child elements at the path, build
		// a bean from each, keep it only if its strStatus was filled, then combine the result with
		// the held list.
		List<_AbstractSubData> tagList = qr.getItems("MASTER_INFO_LIST.CATEGORY_LIST", "CATEGORY");
		List<CategoryBean> beanList = new ArrayList<CategoryBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				CategoryBean bean = new CategoryBean(sd);
				// Entries without a status are dropped here, so they never reach merge or the held
				// list.
				if (bean != null && bean.strStatus != null) {
					beanList.add(bean);
				}
			}
		}
		// When a list is already held, the new entries go through merge even if there are none.
		// When none is held, an empty result is not stored, so the field stays null rather than
		// becoming an empty list. For example, a first response with zero categories leaves
		// categoryList null, and a later one with three adopts those three.
		if (categoryList != null) {
			categoryList = (List<CategoryBean>)_AbstractBaseBean.merge(categoryList, beanList);
		} else if (beanList != null && beanList.size() > 0) {
			categoryList = beanList;
		}

		tagList = qr.getItems("MASTER_INFO_LIST.SUBCATEGORY_LIST", "SUBCATEGORY");
		List<SubCategoryBean> beanList1 = new ArrayList<SubCategoryBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				SubCategoryBean bean = new SubCategoryBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList1.add(bean);
				}
			}
		}
		if (subCategoryList != null) {
			subCategoryList = (List<SubCategoryBean>)_AbstractBaseBean.merge(subCategoryList, beanList1);
		} else if (beanList1 != null && beanList1.size() > 0) {
			subCategoryList = beanList1;
		}

		tagList = qr.getItems("MASTER_INFO_LIST.PRESENTER_LIST", "PRESENTER");
		List<PresenterBean> beanList2 = new ArrayList<PresenterBean>(); 
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				PresenterBean bean = new PresenterBean(sd);
				if (bean != null && bean.strStatus != null) {   
					beanList2.add(bean);
				}
			}
		}
		if (presenterList != null) {
			presenterList = (List<PresenterBean>)_AbstractBaseBean.merge(presenterList, beanList2);
		} else if (beanList2 != null && beanList2.size() > 0) {
			presenterList = beanList2;
		}

		tagList = qr.getItems("MASTER_INFO_LIST.VENUE_LIST", "VENUE");
		List<VenueBean> beanList3 = new ArrayList<VenueBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				VenueBean bean = new VenueBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList3.add(bean);
				}
			}
		}
		if (venueList != null) {
			venueList = (List<VenueBean>)_AbstractBaseBean.merge(venueList, beanList3);
		} else if (beanList3 != null && beanList3.size() > 0) {
			venueList = beanList3;
		}
		
		tagList = qr.getItems("MASTER_INFO_LIST.VENUE_FACILITY_LIST", "VENUE_FACILITY");
		List<VenueFacilityBean> beanList4 = new ArrayList<VenueFacilityBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				VenueFacilityBean bean = new VenueFacilityBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList4.add(bean);
				}
			}
		}
		if (venueFacilityList != null) {
			venueFacilityList = (List<VenueFacilityBean>)_AbstractBaseBean.merge(venueFacilityList, beanList4);
		} else if (beanList4 != null && beanList4.size() > 0) {
			venueFacilityList = beanList4;
		}

		// The element names here, TIXTYPE and PRCZONE, differ from the field names, so a search by
		// field name will not find these paths.
		tagList = qr.getItems("MASTER_INFO_LIST.TIXTYPE_LIST", "TIXTYPE");
		List<TicketTypeBean> beanList5 = new ArrayList<TicketTypeBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				TicketTypeBean bean = new TicketTypeBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList5.add(bean);
				}
			}
		}
		if (ticketTypeList != null) {
			ticketTypeList = (List<TicketTypeBean>)_AbstractBaseBean.merge(ticketTypeList, beanList5);
		} else if (beanList5 != null && beanList5.size() > 0) {
			ticketTypeList = beanList5;
		}
		
		tagList = qr.getItems("MASTER_INFO_LIST.PRCZONE_LIST", "PRCZONE");
		List<PriceZoneBean> beanList6 = new ArrayList<PriceZoneBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				PriceZoneBean bean = new PriceZoneBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList6.add(bean);
				}
			}
		}
		if (priceZoneList != null) {
			priceZoneList = (List<PriceZoneBean>)_AbstractBaseBean.merge(priceZoneList, beanList6);
		} else if (beanList6 != null && beanList6.size() > 0) {
			priceZoneList = beanList6;
		}
		
		tagList = qr.getItems("MASTER_INFO_LIST.COUNTRY_LIST", "COUNTRY");
		List<CountryBean> beanList7 = new ArrayList<CountryBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				CountryBean bean = new CountryBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList7.add(bean);
				}
			}
		}
		if (countryList != null) {
			countryList = (List<CountryBean>)_AbstractBaseBean.merge(countryList, beanList7);
		} else if (beanList7 != null && beanList7.size() > 0) {
			countryList = beanList7;
		}
		
		tagList = qr.getItems("MASTER_INFO_LIST.REGION_LIST", "REGION");
		List<RegionBean> beanList8 = new ArrayList<RegionBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				RegionBean bean = new RegionBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList8.add(bean);
				}
			}
		}
		if (regionList != null) {
			regionList = (List<RegionBean>)_AbstractBaseBean.merge(regionList, beanList8);
		} else if (beanList8 != null && beanList8.size() > 0) {
			regionList = beanList8;
		}
		
		tagList = qr.getItems("MASTER_INFO_LIST.DELIVERY_METHOD_LIST", "DELIVERY_METHOD");
		List<DeliveryMethodBean> beanList9 = new ArrayList<DeliveryMethodBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				DeliveryMethodBean bean = new DeliveryMethodBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList9.add(bean);
				}
			}
		}
		if (deliveryMethodList != null) {
			deliveryMethodList = (List<DeliveryMethodBean>)_AbstractBaseBean.merge(deliveryMethodList, beanList9);
		} else if (beanList9 != null && beanList9.size() > 0) {
			deliveryMethodList = beanList9;
		}
		
		tagList = qr.getItems("MASTER_INFO_LIST.PAYMENT_METHOD_LIST", "PAYMENT_METHOD");
		List<PaymentMethodBean> beanList10 = new ArrayList<PaymentMethodBean>();
		if (tagList != null) {
			for (_AbstractSubData sd : tagList) {
				PaymentMethodBean bean = new PaymentMethodBean(sd);
				if (bean != null && bean.strStatus != null) {
					beanList10.add(bean);
				}
			}
		}
		if (paymentMethodList != null) {
			paymentMethodList = (List<PaymentMethodBean>)_AbstractBaseBean.merge(paymentMethodList, beanList10);
		} else if (beanList10 != null && beanList10.size() > 0) {
			paymentMethodList = beanList10;
		}
	}

	/**
	 * Updates full in place and returns that same instance. Every list is passed through
	 * _AbstractBaseBean.merge whatever its state, unlike update, which skips the merge when
	 * nothing is held yet.
	 */
	public static MiscellaneousBean merge(MiscellaneousBean full, MiscellaneousBean delta) {

				full.categoryList = (List<CategoryBean>)_AbstractBaseBean.merge(full.categoryList, delta.categoryList);
				full.subCategoryList = (List<SubCategoryBean>)_AbstractBaseBean.merge(full.subCategoryList, delta.subCategoryList);
				full.presenterList = (List<PresenterBean>)_AbstractBaseBean.merge(full.presenterList, delta.presenterList);
				full.venueList = (List<VenueBean>)_AbstractBaseBean.merge(full.venueList, delta.venueList);
				full.venueFacilityList = (List<VenueFacilityBean>)_AbstractBaseBean.merge(full.venueFacilityList, delta.venueFacilityList);
				full.ticketTypeList = (List<TicketTypeBean>)_AbstractBaseBean.merge(full.ticketTypeList, delta.ticketTypeList);
				full.priceZoneList = (List<PriceZoneBean>)_AbstractBaseBean.merge(full.priceZoneList, delta.priceZoneList);
				full.countryList = (List<CountryBean>)_AbstractBaseBean.merge(full.countryList, delta.countryList);
				full.regionList = (List<RegionBean>)_AbstractBaseBean.merge(full.regionList, delta.regionList);
				full.deliveryMethodList = (List<DeliveryMethodBean>)_AbstractBaseBean.merge(full.deliveryMethodList, delta.deliveryMethodList);
				full.paymentMethodList = (List<PaymentMethodBean>)_AbstractBaseBean.merge(full.paymentMethodList, delta.paymentMethodList);
				// The retrieval date always follows delta, with no comparison against the date
				// full already had.
				full.dtRetrievalDate = delta.dtRetrievalDate;

		return full;
	}
	
	/**
	 * Builds a new list with the venues whose strId appears in the fixed id list first, in that
	 * list's order, followed by the remaining venues in their original order. The argument is
	 * modified: every matched venue is removed from it, so a caller that needs the list intact
	 * must pass a copy. Example: input ids [1, 4, 99] yields [4, 1, 99], since 4 precedes 1 in the
	 * fixed order and 99 is absent from it.
	 */
	public List<VenueBean> defaultSortVenueList(List<VenueBean> venueList) {

		List<VenueBean> ltSortedVenueList = new ArrayList<VenueBean>();
		List<String> lsVenueIdSortOrder = new ArrayList<String>();
	
		lsVenueIdSortOrder.add("19");
		lsVenueIdSortOrder.add("15");
		lsVenueIdSortOrder.add("16");
		lsVenueIdSortOrder.add("11");
		lsVenueIdSortOrder.add("4");
		lsVenueIdSortOrder.add("7");
		lsVenueIdSortOrder.add("10");
		lsVenueIdSortOrder.add("9");
		lsVenueIdSortOrder.add("18");
		lsVenueIdSortOrder.add("14");
		lsVenueIdSortOrder.add("1");
		lsVenueIdSortOrder.add("17");
		lsVenueIdSortOrder.add("6");
		
	
		for (String venueOrderId: lsVenueIdSortOrder) {
			// Because of the break, only the first venue matching each id is moved; a duplicate id
			// stays behind and lands in the tail. Breaking right after removing by index also
			// keeps the loop from skipping the element that shifts into position i.
			for (int i = 0; i < venueList.size(); i++) {
				VenueBean vb = venueList.get(i);
				if (vb.strId.equals(venueOrderId)) {
					ltSortedVenueList.add(vb);
					venueList.remove(i); //remove object from original array
					break;
				}
			}
		}
		
		// venues not in the fixed order keep their original relative order at the end
		if (venueList.size()>0) {
			ltSortedVenueList.addAll(venueList);
		}
		
		return ltSortedVenueList;
	}
	
	 /**
	  * Orders venues by intSeq ascending. Comparing explicitly rather than subtracting cannot
	  * overflow for extreme values. Equal sequences compare as 0, so a stable sort such as
	  * Collections.sort keeps their existing order.
	  */
	 public static class venueComparator implements Comparator<VenueBean> {
		    public int compare(VenueBean vb1, VenueBean vb2){
		        int intVB1seq =vb1.intSeq;
		        
		        int intVB2seq =vb2.intSeq;
		        
		        //ascending order
		        return intVB1seq>intVB2seq ? 1 : (intVB1seq<intVB2seq ? -1 : 0);
		    }
		}
}
