/*
 * Builds the shop's section list from the Firebase node "sh" and republishes it whenever that node
 * changes. Observing registers the lifecycle observer, then attaches a persistent value listener,
 * and each call to observe attaches another one. Every change rebuilds the list from scratch and
 * picks the model class per child, so the published list mirrors the whole node.
 */
package com.lorretia.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lorretia.model.shop.ItemShopSection
import com.lorretia.model.shop.LimitedOfferShopSection
import com.lorretia.model.shop.ShopSection
import com.lorretia.model.shop.StarterOfferShopSection
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseReference

class ShopSectionsLiveData(private val database : DatabaseReference): LiveDataHolder<List<ShopSection>>(){

    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<List<ShopSection>>) {
        super.observe(lifecycleOwner, observer)
        database.child("sh").addValueEventListener(object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val shopSections = arrayListOf<ShopSection>()
                dataSnapshot.children.forEach {
                    // The raw child value is read as a map only to reach its type field "t", which
                    // Firebase delivers as a Long.
                    val data = it.value as HashMap<*,*>
                    // the section type "t" decides which model the section is read into
                    when((data["t"] as Long).toInt()){
                        // Any other type value is dropped, so children with t of 4 and 7 yield a
                        // one-item list holding a LimitedOfferShopSection.
                        0, 1, 2, 3, 5 -> it.getValue(ItemShopSection::class.java)?.let { section -> shopSections.add(section) }
                        4 -> it.getValue(LimitedOfferShopSection::class.java)?.let { section -> shopSections.add(section) }
                        6 -> it.getValue(StarterOfferShopSection::class.java)?.let { section -> shopSections.add(section) }
                    }
                }
                update(shopSections)
            }

        })
    }
}
